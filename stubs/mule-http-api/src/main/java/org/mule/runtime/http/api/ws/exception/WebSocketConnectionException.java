// Stand-in for the host runtime's API (org.mule.runtime.http.api.ws.exception).
package org.mule.runtime.http.api.ws.exception;

import org.mule.runtime.http.api.ws.WebSocket;

public class WebSocketConnectionException extends RuntimeException {
  private final transient WebSocket webSocket;
  public WebSocketConnectionException(String message, WebSocket webSocket, Throwable cause) {
    super(message, cause);
    this.webSocket = webSocket;
  }
  public WebSocketConnectionException(WebSocket webSocket, Throwable cause) {
    this("WebSocket '" + (webSocket == null ? null : webSocket.getId()) + "' failed: "
        + (cause == null ? null : cause.getMessage()), webSocket, cause);
  }
  public WebSocket getWebSocket() { return webSocket; }
}
