// Stand-in for the host runtime's API (org.mule.runtime.http.api).
package org.mule.runtime.http.api;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.service.Service;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;

public interface HttpService extends Service, Startable, Stoppable {
  HttpServerFactory getServerFactory();
  HttpClientFactory getClientFactory();
  WebSocketBroadcaster newWebSocketBroadcaster();
}
