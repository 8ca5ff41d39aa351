/*
 * Registers WebSocket handlers in a request-matcher registry, keyed by the handler's path and the
 * GET method only. Each registration returns a manager that wraps the registry entry it created.
 */
package com.garletia.service.http.impl.netty;

import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.server.MethodRequestMatcher;
import org.mule.runtime.http.api.server.PathAndMethodRequestMatcher;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;
import org.mule.service.http.netty.impl.server.WebSocketsHandlersRegistry;

public final class EEWebSocketsHandlersRegistry implements WebSocketsHandlersRegistry
{
    private final RequestMatcherRegistry<WebSocketHandler> webSocketListenerRegistry;

    public EEWebSocketsHandlersRegistry(RequestMatcherRegistry<WebSocketHandler> webSocketListenerRegistry)
    {
        this.webSocketListenerRegistry = webSocketListenerRegistry;
    }

    @Override
    public WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler)
    {
        // Only GET is matched because a WebSocket upgrade request is a GET. For a handler whose
        // path is "/chat", GET /chat matches and POST /chat does not.
        final var matcher = PathAndMethodRequestMatcher.builder()
                .path(handler.getPath())
                .methodRequestMatcher(MethodRequestMatcher.builder().add(HttpConstants.Method.GET).build())
                .build();
        // The registry is the same instance the channel initializer reads, so the handler becomes
        // visible to later upgrades.
        final var entry = webSocketListenerRegistry.add(matcher, handler);
        return new NettyWebSocketHandlerManager(entry);
    }
}
