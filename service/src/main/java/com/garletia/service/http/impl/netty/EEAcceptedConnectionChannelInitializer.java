/*
 * Extends the accepted-connection initializer so that each HTTP/1 pipeline gets a WebSocket
 * upgrade handler. The handler is placed just before the handler named "Forward to HTTP Listener"
 * and is given the server's address, the WebSocket handler registry and the scheduler service.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.util.concurrent.ExecutorService;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class EEAcceptedConnectionChannelInitializer extends AcceptedConnectionChannelInitializer
{

    /**
     * The same registry instance is filled by EEWebSocketsHandlersRegistry, so handlers added
     * there can be found when an upgrade arrives.
     */
    private final RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry;
    private final SchedulerService schedulerService;

    public EEAcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry,
                                                  HttpServerConfiguration configuration,
                                                  SslContext sslContext,
                                                  RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry,
                                                  SchedulerService schedulerService, ExecutorService ioExecutor)
    {
        super(httpListenerRegistry, configuration, sslContext, ioExecutor);
        this.webSocketsHandlersRegistry = webSocketsHandlersRegistry;
        this.schedulerService = schedulerService;
    }

    @Override
    protected void configureHttp1(ChannelPipeline pipeline, SslHandler sslHandler)
    {
        // The superclass must run first so that the named handler exists. Netty's addBefore throws
        // NoSuchElementException if that name is missing from the pipeline.
        super.configureHttp1(pipeline, sslHandler);
        // Placing the upgrader ahead of the listener forwarder lets it see an upgrade request
        // before that request is forwarded as a plain HTTP request.
        pipeline.addBefore("Forward to HTTP Listener",
                WebSocketServerPipelineUpgrader.NAME,
                new WebSocketServerPipelineUpgrader(getServerAddress(),
                        webSocketsHandlersRegistry,
                        schedulerService));
    }


}
