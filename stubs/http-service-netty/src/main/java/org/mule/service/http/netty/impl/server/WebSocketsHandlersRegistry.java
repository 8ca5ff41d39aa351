// Stand-in for the Netty base HTTP service's interface.
package org.mule.service.http.netty.impl.server;

import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;

public interface WebSocketsHandlersRegistry {

  WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler);
}
