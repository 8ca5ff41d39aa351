/*
 * Builds servers whose accepted connections can upgrade to WebSockets. For each server builder it
 * creates one new request-matcher registry. It passes that same instance to the channel
 * initializer, which looks handlers up during upgrades, and to the EEWebSocketsHandlersRegistry,
 * which adds handlers to it.
 */
package com.garletia.service.http.impl.netty;

import io.netty.handler.ssl.SslContext;

import java.util.concurrent.ExecutorService;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;
import org.mule.service.http.netty.impl.server.HttpServerConnectionManager;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.netty.impl.server.util.DefaultRequestMatcherRegistry;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class EENettyHttpServerConnectionManager extends HttpServerConnectionManager
{
    /**
     * Kept so it can be passed to each connection initializer, which hands it to the WebSocket
     * upgrader.
     */
    private final SchedulerService schedulerService;

    public EENettyHttpServerConnectionManager(SchedulerService schedulerService)
    {
        super(schedulerService);
        this.schedulerService = schedulerService;
    }

    @Override
    protected NettyHttpServer.Builder enrichServerBuilder(NettyHttpServer.Builder builder,
                                                          HttpListenerRegistry listenerRegistry,
                                                          HttpServerConfiguration configuration,
                                                          SslContext sslContext,
                                                          ExecutorService ioExecutor)
    {
        // One registry per enriched server, so handlers added to one server are not matched on
        // another.
        final RequestMatcherRegistry<WebSocketHandler> webSocketListenerRegistry = new DefaultRequestMatcherRegistry<>();
        return builder
                .withClientChannelHandler(new EEAcceptedConnectionChannelInitializer(listenerRegistry, configuration,
                        sslContext,  webSocketListenerRegistry, schedulerService, ioExecutor))
                .withWebSocketsHandlersRegistry(new EEWebSocketsHandlersRegistry(webSocketListenerRegistry));
    }

}
