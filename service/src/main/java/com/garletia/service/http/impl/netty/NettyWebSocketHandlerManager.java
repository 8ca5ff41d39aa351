/*
 * Ties a WebSocket handler's lifecycle to one request-matcher registry entry: starting enables the
 * entry, stopping disables it, and disposing removes it from the registry.
 */
package com.garletia.service.http.impl.netty;

import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;

public class NettyWebSocketHandlerManager implements WebSocketHandlerManager {

    private final RequestMatcherRegistry.RequestMatcherRegistryEntry entry;

    public NettyWebSocketHandlerManager(RequestMatcherRegistry.RequestMatcherRegistryEntry entry) {
        this.entry = entry;
    }

    @Override
    public void start() {
        entry.enable();
    }

    @Override
    public void stop() {
        entry.disable();
    }

    @Override
    public void dispose() {
        entry.remove();
    }
}
