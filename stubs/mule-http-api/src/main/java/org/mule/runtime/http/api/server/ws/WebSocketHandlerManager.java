// Stand-in for the host runtime's API (org.mule.runtime.http.api.server.ws).
package org.mule.runtime.http.api.server.ws;

public interface WebSocketHandlerManager {
  void start();
  void stop();
  void dispose();
}
