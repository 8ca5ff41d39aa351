// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

import java.io.IOException;
import java.util.Collection;

import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;

public interface HttpServer {
  void start() throws IOException;
  void stop();
  void dispose();
  ServerAddress getServerAddress();
  boolean isStopping();
  boolean isStopped();
  RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler requestHandler);
  RequestHandlerManager addRequestHandler(String path, RequestHandler requestHandler);
  default WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler) {
    throw new UnsupportedOperationException("WebSockets are not supported by this server");
  }
}
