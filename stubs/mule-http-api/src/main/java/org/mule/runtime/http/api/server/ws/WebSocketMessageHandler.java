// Stand-in for the host runtime's API (org.mule.runtime.http.api.server.ws).
package org.mule.runtime.http.api.server.ws;

import org.mule.runtime.http.api.ws.WebSocketMessage;

public interface WebSocketMessageHandler {
  void onMessage(WebSocketMessage message);
}
