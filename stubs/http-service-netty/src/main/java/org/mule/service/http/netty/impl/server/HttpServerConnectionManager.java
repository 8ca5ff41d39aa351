// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server;

import io.netty.handler.ssl.SslContext;

import java.util.List;
import java.util.concurrent.*;

import org.mule.runtime.api.scheduler.*;
import org.mule.runtime.http.api.server.*;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class HttpServerConnectionManager implements HttpServerFactory {
  private final SchedulerService schedulerService;
  private final List<NettyHttpServer> servers = new CopyOnWriteArrayList<>();

  public HttpServerConnectionManager(SchedulerService schedulerService) { this.schedulerService = schedulerService; }

  @Override
  public HttpServer create(HttpServerConfiguration configuration) {
    HttpListenerRegistry listenerRegistry = new HttpListenerRegistry();
    ExecutorService ioExecutor = schedulerService.ioScheduler(SchedulerConfig.config().withName(configuration.getName() + "-io"));
    NettyHttpServer.Builder builder = NettyHttpServer.builder().withHttpListenerRegistry(listenerRegistry)
        .withServerAddress(new ServerAddress(configuration.getHost(), configuration.getPort())).withIoExecutor(ioExecutor);
    NettyHttpServer server = enrichServerBuilder(builder, listenerRegistry, configuration, null, ioExecutor).build();
    servers.add(server);
    return server;
  }

  protected NettyHttpServer.Builder enrichServerBuilder(NettyHttpServer.Builder builder, HttpListenerRegistry listenerRegistry,
                                                        HttpServerConfiguration configuration, SslContext sslContext,
                                                        ExecutorService ioExecutor) {
    return builder.withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, configuration, sslContext,
                                                                                     ioExecutor));
  }

  public void dispose() {
    servers.forEach(NettyHttpServer::dispose);
    servers.clear();
  }
}
