// Stand-in for the host runtime's API (org.mule.runtime.http.api.ws.exception).
package org.mule.runtime.http.api.ws.exception;

import org.mule.runtime.http.api.ws.WebSocket;

public class WebSocketClosedException extends WebSocketConnectionException {
  public WebSocketClosedException(WebSocket webSocket) {
    super("WebSocket '" + (webSocket == null ? null : webSocket.getId()) + "' is closed", webSocket, null);
  }
}
