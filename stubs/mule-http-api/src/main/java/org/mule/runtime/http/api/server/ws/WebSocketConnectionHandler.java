// Stand-in for the host runtime's API (org.mule.runtime.http.api.server.ws).
package org.mule.runtime.http.api.server.ws;

import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

public interface WebSocketConnectionHandler {
  String getSocketId(WebSocketRequest request);
  void onConnect(WebSocket socket, WebSocketRequest request) throws WebSocketConnectionRejectedException;
  void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode closeCode, String reason);
}
