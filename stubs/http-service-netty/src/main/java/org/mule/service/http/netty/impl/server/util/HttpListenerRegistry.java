// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server.util;

import static org.mule.runtime.http.api.HttpConstants.HttpStatus.NOT_FOUND;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.*;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry.RequestMatcherRegistryEntry;

public class HttpListenerRegistry {
  private static final RequestHandler NOT_FOUND_HANDLER =
      (context, callback) -> ServiceTemporarilyUnavailableListenerRequestHandler.sendStatus(callback, NOT_FOUND);
  private final DefaultRequestMatcherRegistry<RequestHandler> handlers = new DefaultRequestMatcherRegistry<>();

  public RequestHandlerManager addRequestHandler(PathAndMethodRequestMatcher matcher, RequestHandler handler) {
    RequestMatcherRegistryEntry entry = handlers.add(matcher, handler);
    return new RequestHandlerManager() {
      @Override
      public void start() { entry.enable(); }
      @Override
      public void stop() { entry.disable(); }
      @Override
      public void dispose() { entry.remove(); }
    };
  }

  /** The handler for the request, or one answering 404. */
  public RequestHandler getRequestHandler(HttpRequest request) {
    RequestHandler handler = handlers.find(request);
    return handler != null ? handler : NOT_FOUND_HANDLER;
  }
}
