// Stand-in for the host runtime's API (org.mule.runtime.http.api.server.ws).
package org.mule.runtime.http.api.server.ws;

public interface WebSocketHandler {
  String getPath();
  WebSocketConnectionHandler getConnectionHandler();
  WebSocketMessageHandler getMessageHandler();
  /** -1 means no idle timeout. */
  default long getIdleSocketTimeoutMills() { return -1; }
}
