// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;

import org.mule.runtime.http.api.server.*;
import org.mule.runtime.http.api.server.ws.*;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

/** Runs on its own NIO event loops; stop() shuts them down, closing all connections. */
public class NettyHttpServer implements HttpServer {
  private final Builder config;
  private EventLoopGroup eventLoops;
  private volatile boolean stopping;

  private NettyHttpServer(Builder config) { this.config = config; }

  public static Builder builder() { return new Builder(); }

  @Override
  public synchronized void start() throws IOException {
    eventLoops = new NioEventLoopGroup();
    ChannelFuture bind = new ServerBootstrap().group(eventLoops).channel(NioServerSocketChannel.class)
        .childHandler(config.clientChannelHandler)
        .bind(config.serverAddress.getIp(), config.serverAddress.getPort()).awaitUninterruptibly();
    if (!bind.isSuccess()) {
      stop();
      throw bind.cause() instanceof IOException e ? e : new IOException(bind.cause());
    }
  }

  @Override
  public synchronized void stop() {
    if (eventLoops != null) {
      stopping = true;
      eventLoops.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
      eventLoops = null;
      stopping = false;
    }
  }

  @Override
  public synchronized void dispose() {
    stop();
    if (config.ioExecutor != null) {
      config.ioExecutor.shutdownNow();
    }
  }

  @Override
  public ServerAddress getServerAddress() { return config.serverAddress; }
  @Override
  public boolean isStopping() { return stopping; }
  @Override
  public synchronized boolean isStopped() { return eventLoops == null; }

  @Override
  public RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler requestHandler) {
    MethodRequestMatcher.Builder matcher = MethodRequestMatcher.builder();
    methods.forEach(matcher::add);
    return config.listenerRegistry.addRequestHandler(PathAndMethodRequestMatcher.builder().path(path)
        .methodRequestMatcher(matcher.build()).build(), requestHandler);
  }

  @Override
  public RequestHandlerManager addRequestHandler(String path, RequestHandler requestHandler) {
    return addRequestHandler(List.of(), path, requestHandler);
  }

  @Override
  public WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler) {
    if (config.webSocketsHandlersRegistry == null) {
      throw new UnsupportedOperationException("WebSockets are not supported by this server");
    }
    return config.webSocketsHandlersRegistry.addWebSocketHandler(handler);
  }

  public static class Builder {
    private ServerAddress serverAddress;
    private HttpListenerRegistry listenerRegistry;
    private ChannelInitializer<SocketChannel> clientChannelHandler;
    private WebSocketsHandlersRegistry webSocketsHandlersRegistry;
    private ExecutorService ioExecutor;

    public Builder withServerAddress(ServerAddress serverAddress) {
      this.serverAddress = serverAddress;
      return this;
    }
    public Builder withHttpListenerRegistry(HttpListenerRegistry listenerRegistry) {
      this.listenerRegistry = listenerRegistry;
      return this;
    }
    public Builder withClientChannelHandler(ChannelInitializer<SocketChannel> clientChannelHandler) {
      this.clientChannelHandler = clientChannelHandler;
      return this;
    }
    public Builder withWebSocketsHandlersRegistry(WebSocketsHandlersRegistry webSocketsHandlersRegistry) {
      this.webSocketsHandlersRegistry = webSocketsHandlersRegistry;
      return this;
    }
    public Builder withIoExecutor(ExecutorService ioExecutor) {
      this.ioExecutor = ioExecutor;
      return this;
    }
    public NettyHttpServer build() { return new NettyHttpServer(this); }
  }
}
