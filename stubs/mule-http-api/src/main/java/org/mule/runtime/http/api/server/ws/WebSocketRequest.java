// Stand-in for the host runtime's API (org.mule.runtime.http.api.server.ws).
package org.mule.runtime.http.api.server.ws;

import java.net.URI;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.domain.message.HttpMessage;
import org.mule.runtime.http.api.domain.request.ClientConnection;
import org.mule.runtime.http.api.domain.request.ServerConnection;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

public interface WebSocketRequest extends HttpMessage {
  String getPath();
  WebSocketProtocol getScheme();
  URI getRequestUri();
  MediaType getContentType();
  ServerConnection getServerConnection();
  ClientConnection getClientConnection();
}
