// Stand-in for the host runtime's API (org.mule.runtime.http.api.client.ws).
package org.mule.runtime.http.api.client.ws;

import org.mule.runtime.http.api.ws.*;

public interface WebSocketCallback {
  void onConnect(WebSocket socket);
  void onClose(WebSocket socket, WebSocketCloseCode code, String reason);
  void onMessage(WebSocketMessage message);
}
