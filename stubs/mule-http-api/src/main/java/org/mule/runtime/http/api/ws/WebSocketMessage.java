// Stand-in for the host runtime's API (org.mule.runtime.http.api.ws).
package org.mule.runtime.http.api.ws;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;

public interface WebSocketMessage {
  WebSocket getSocket();
  TypedValue<InputStream> getContent();
  WebSocketRequest getRequest();
}
