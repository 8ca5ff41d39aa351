// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server.util;

import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.*;

public final class ServiceTemporarilyUnavailableListenerRequestHandler implements RequestHandler {
  private static final ServiceTemporarilyUnavailableListenerRequestHandler INSTANCE =
      new ServiceTemporarilyUnavailableListenerRequestHandler();

  private ServiceTemporarilyUnavailableListenerRequestHandler() {}

  public static ServiceTemporarilyUnavailableListenerRequestHandler getInstance() { return INSTANCE; }

  @Override
  public void handleRequest(HttpRequestContext requestContext, HttpResponseReadyCallback responseCallback) {
    sendStatus(responseCallback, HttpStatus.SERVICE_UNAVAILABLE);
  }

  static void sendStatus(HttpResponseReadyCallback callback, HttpStatus status) {
    callback.responseReady(HttpResponse.builder().statusCode(status.getStatusCode()).build(), new ResponseStatusCallback() {
      @Override
      public void responseSendFailure(Throwable throwable) {}
      @Override
      public void responseSendSuccessfully() {}
    });
  }
}
