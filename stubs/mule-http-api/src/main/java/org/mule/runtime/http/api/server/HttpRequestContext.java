// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.request.ClientConnection;
import org.mule.runtime.http.api.domain.request.ServerConnection;

public interface HttpRequestContext {
  HttpRequest getRequest();
  ClientConnection getClientConnection();
  ServerConnection getServerConnection();
  String getScheme();
}
