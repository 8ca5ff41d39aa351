// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.*;

public class HttpListenerRegistry {
  /**
   * Every unmatched request gets 404 in this stub, while the Mule HTTP service answers 405 when
   * only the method differs and 503 for a stopped handler.
   */
  private static final RequestHandler NOT_FOUND = (context, callback) -> callback
      .responseReady(HttpResponse.builder().statusCode(404).build(), new ResponseStatusCallback() {
        public void responseSendFailure(Throwable t) {}
        public void responseSendSuccessfully() {}
      });

  private final List<Entry> entries = new CopyOnWriteArrayList<>();

  public RequestHandlerManager addRequestHandler(HttpServer server, RequestHandler handler,
                                                 PathAndMethodRequestMatcher matcher) {
    Entry entry = new Entry(server, handler, matcher);
    entries.add(entry);
    return entry;
  }

  public void removeHandlersFor(HttpServer server) {
    entries.removeIf(e -> e.server == server);
  }

  /** The handler of the server bound at the address (or at 0.0.0.0 with its port), else one answering 404. */
  public RequestHandler getRequestHandler(ServerAddress address, HttpRequest request) {
    Entry best = find(address, request);
    if (best == null) {
      best = find(new ServerAddress("0.0.0.0", address.getPort()), request);
    }
    return best != null ? best.handler : NOT_FOUND;
  }

  // Exact paths win over wildcards; among wildcards the longest wins.
  private Entry find(ServerAddress address, HttpRequest request) {
    Entry best = null;
    for (Entry e : entries) {
      if (e.enabled && address.equals(e.server.getServerAddress()) && e.matcher.matches(request)
          && (best == null || e.rank() > best.rank())) {
        best = e;
      }
    }
    return best;
  }

  private class Entry implements RequestHandlerManager {
    final HttpServer server;
    final RequestHandler handler;
    final PathAndMethodRequestMatcher matcher;
    volatile boolean enabled = true;

    Entry(HttpServer server, RequestHandler handler, PathAndMethodRequestMatcher matcher) {
      this.server = server;
      this.handler = handler;
      this.matcher = matcher;
    }

    int rank() {
      String path = matcher.getPath();
      return path.endsWith("*") ? path.length() : Integer.MAX_VALUE;
    }

    public void start() { enabled = true; }
    public void stop() { enabled = false; }
    public void dispose() { entries.remove(this); }
  }
}
