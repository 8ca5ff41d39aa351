/*
 * Watches a netty HTTP pipeline for requests whose Connection header holds Upgrade and whose
 * Upgrade header holds WebSocket, ignoring case. For such a request it looks up a WebSocketHandler
 * in the registry; with no match it answers through the 503 handler and leaves the pipeline as it
 * is. With a match it swaps the HTTP forwarding handler for a WebSocket protocol handler, may add
 * an idle-state handler, appends a handler that forwards to the WebSocket listener, and passes the
 * request on. An io scheduler is created only if that forwarding handler asks for it, and it is
 * stopped when the channel goes inactive.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;
import org.mule.service.http.netty.impl.message.NettyHttpRequestAdapter;
import org.mule.service.http.netty.impl.server.NettyHttp1ResponseReadyCallback;
import org.mule.service.http.netty.impl.server.NettyHttpRequestContext;
import org.mule.service.http.netty.impl.server.util.ServiceTemporarilyUnavailableListenerRequestHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ChannelInboundHandlerAdapter} responsible for upgrading the pipeline to handle web sockets.
 */
public class WebSocketServerPipelineUpgrader extends ChannelInboundHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketServerPipelineUpgrader.class);

  public static final String NAME = "WebSocket Server Pipeline Upgrader";

  private final ServerAddress serverAddress;
  public final RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry;
  private final SchedulerService schedulerService;
  /**
   * Set only when the lazy value from lazyIoScheduler is evaluated; it is null until then and
   * reset to null when the channel goes inactive.
   */
  private Scheduler workersScheduler = null;
  /**
   * Stays true from an upgrade request until the next non-upgrade HttpRequest; while true,
   * HttpContent messages are dropped instead of forwarded.
   */
  private boolean handlingUpgradeRequest;

  public WebSocketServerPipelineUpgrader(ServerAddress serverAddress,
                                         RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry,
                                         SchedulerService schedulerService) {
    this.serverAddress = serverAddress;
    this.webSocketsHandlersRegistry = webSocketsHandlersRegistry;
    this.schedulerService = schedulerService;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    // Once an upgrade request has been taken, its body is dropped, up to the next request.
    if (handlingUpgradeRequest && msg instanceof HttpContent) {
      // The message is consumed here and not passed on, so it must be released here or its
      // reference-counted buffer stays held.
      ReferenceCountUtil.release(msg);
      return;
    }

    if (!(msg instanceof HttpRequest)) {
      ctx.fireChannelRead(msg);
      return;
    }

    HttpRequest httpRequest = (HttpRequest) msg;
    if (!isWebSocketUpgradeRequest(httpRequest)) {
      // A plain HTTP request clears the flag so that its body content reaches the HTTP handlers
      // again.
      handlingUpgradeRequest = false;
      ctx.fireChannelRead(msg);
      return;
    }
    // Set before the registry lookup, so body content is dropped on the 503 path as well.
    handlingUpgradeRequest = true;

    NettyHttpRequestAdapter muleRequest = new NettyHttpRequestAdapter(httpRequest, serverAddress, null);
    WebSocketHandler webSocketHandler = webSocketsHandlersRegistry.find(muleRequest);

    // With no registered handler, a 503 response is written and the request goes no further; the
    // pipeline is left unchanged.
    if (webSocketHandler == null) {
      ServiceTemporarilyUnavailableListenerRequestHandler error503Handler =
          ServiceTemporarilyUnavailableListenerRequestHandler.getInstance();
      NettyHttpRequestContext requestContext = new NettyHttpRequestContext(muleRequest, ctx, getSslHandler(ctx));
      NettyHttp1ResponseReadyCallback readyCallback = new NettyHttp1ResponseReadyCallback(ctx, muleRequest, ctx.executor());
      error503Handler.handleRequest(requestContext, readyCallback);
      return;
    }

    LOGGER.debug("Upgrading channel [{}] to handle WebSockets", ctx.channel().id().asLongText());
    // Netty's replace throws NoSuchElementException if no handler named "Forward to HTTP Listener"
    // is in the pipeline.
    ctx.pipeline().replace("Forward to HTTP Listener",
                           "WebSocket Server Handler",
                           new MuleWebSocketServerProtocolHandler(MuleWebSocketServerProtocolHandler.defaultConfig()));

    long idleTimeout = webSocketHandler.getIdleSocketTimeoutMills();
    // -1 turns idle detection off; any other value is used in milliseconds for the reader, writer
    // and all-idle limits alike, so 30000 fires an idle event after 30 seconds without reads,
    // without writes, or without either.
    if (idleTimeout != -1) {
      ctx.pipeline()
          .addLast("wsIdleStateHandler",
                   new IdleStateHandler(idleTimeout, idleTimeout, idleTimeout,
                                        TimeUnit.MILLISECONDS));
    }

    WebSocketRequest upgradeRequest = new NettyWebSocketRequest(httpRequest, serverAddress, ctx);
    // Added last, behind the protocol handler and any idle handler, and given only a lazy getter,
    // so no io scheduler exists unless this handler asks for one.
    ctx.pipeline().addLast("Forward to WS Listener", new ForwardingToWsListenerHandler(webSocketHandler, upgradeRequest, ctx, lazyIoScheduler()));
    // The upgrade request itself travels on through the handlers just installed.
    ctx.fireChannelRead(msg);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    // The scheduler exists only if the lazy value was evaluated, so it is stopped only in that
    // case.
    if (workersScheduler != null) {
      workersScheduler.stop();
      workersScheduler = null;
    }
    ctx.fireChannelInactive();
  }

  private SslHandler getSslHandler(ChannelHandlerContext ctx) {
    return ctx.pipeline().get(SslHandler.class);
  }

  private boolean isWebSocketUpgradeRequest(HttpRequest request) {
    if (!request.headers().containsValue("Connection", "Upgrade", true)) {
      return false;
    }

    if (!request.headers().containsValue("Upgrade", "WebSocket", true)) {
      return false;
    }

    return true;
  }

  /**
   * @return a lazy getter for an io {@link Scheduler}
   */
  private LazyValue<ExecutorService> lazyIoScheduler() {
    return new LazyValue<>(() -> {
      // Evaluation stores the scheduler in the field so channelInactive can stop it; a second
      // LazyValue evaluated on this instance would overwrite that reference.
      workersScheduler = schedulerService.ioScheduler(SchedulerConfig.config().withName("WebSocketServerWorkers"));
      return workersScheduler;
    });
  }

}
