package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.netty.frame.InputStreamFramer;
import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;

/**
 * Inbound side of a WebSocket bound to one netty channel context. It cannot reconnect, and it
 * counts as closed once its own close frame is written or the peer's has come.
 */
public class NettyInboundWebSocket extends AbstractNettyWebSocket {

  private final String socketId;
  private final URI requestUri;
  private final ChannelHandlerContext ctx;
  private final WebSocketHandler webSocketHandler;
  final AtomicBoolean closed;
  private final WebSocketRequest request;

  /**
   * Constructor initializes this WS passing the netty channel context and the associated {@link WebSocketRequest}
   *
   * @param socketId the id of this socket
   * @param request the upgrade request
   * @param ctx the netty channel context
   * @param webSocketHandler the handler notified when this socket closes
   */
  public NettyInboundWebSocket(String socketId, WebSocketRequest request, ChannelHandlerContext ctx, WebSocketHandler webSocketHandler) {
    this.socketId = socketId;
    this.requestUri = request.getRequestUri();
    this.request = request;
    this.ctx = ctx;
    this.webSocketHandler = webSocketHandler;
    this.closed = new AtomicBoolean(false);
  }

  @Override
  public String getId() {
    return this.socketId;
  }

  @Override
  public WebSocket.WebSocketType getType() {
    return WebSocket.WebSocketType.INBOUND;
  }

  @Override
  public WebSocketProtocol getProtocol() {
    return request.getScheme();
  }

  @Override
  public URI getUri() {
    return requestUri;
  }

  @Override
  public boolean supportsReconnection() {
    return false;
  }

  @Override
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate,
                                                Scheduler scheduler) {
    return WebSocketUtils.failedFuture(new UnsupportedOperationException());
  }


  /**
   * Sends the content of the {@code inputStream} as {@link WebSocketFrame}s.
   *
   * @param content the content to be send
   * @param mediaType the mediaType of the content
   */
  @Override
  public CompletableFuture<Void> send(InputStream content, MediaType mediaType) {
    CompletableFuture<Void> future = new CompletableFuture<>();

    // Closed is set in the close-write listener or on the peer's close, so sends made while a
    // close frame is still being written are not rejected here.
    if (this.isClosed()) {
      future.completeExceptionally(new WebSocketClosedException(this));
      return future;
    }

    boolean isText = MediaTypeUtils.isStringRepresentable(mediaType);

    try {
      new InputStreamFramer(content, new InputStreamFramer.WebSocketFrameCallback() {
        @Override
        public void onWebSocketFrame(WebSocketFrame webSocketFrame) {
          // Frame writes are not awaited, so a write failure never fails the returned future.
          ctx.writeAndFlush(webSocketFrame);
        }

        @Override
        public void onStreamConsumed() {
          // The future completes once the stream is used up, not once the peer has received the
          // frames.
          future.complete(null);
        }
      }, isText)
          .requestAllFrames();
    } catch (IOException e) {
      // Frames written before the read failure have already been flushed and stay sent.
      future.completeExceptionally(e);
    }

    return future;
  }

  @Override
  public CompletableFuture<Void> close(WebSocketCloseCode code, String reason) {
    CompletableFuture<Void> future = new CompletableFuture<>();

    ctx.writeAndFlush(new CloseWebSocketFrame(code.getProtocolCode(), reason))
        .addListener(ignored -> {
          // The compare-and-set keeps onClose to at most one call when close is invoked more than
          // once or after the peer's close. Later calls still write a close frame and complete their
          // own future.
          if (closed.compareAndSet(false, true))
            webSocketHandler.getConnectionHandler().onClose(this, request, code, reason);
          future.complete(null);
        });

    return future;
  }

  @Override
  public boolean isClosed() {
    return this.closed.get();
  }

  @Override
  public boolean isConnected() {
    return !this.closed.get();
  }

  @Override
  protected CompletableFuture<Void> sendFrame(WebSocketFrame webSocketFrame) {
    CompletableFuture<Void> future = new CompletableFuture<>();

    // Completes normally even if the write failed, because the write outcome is not checked.
    ctx.writeAndFlush(webSocketFrame)
        .addListener(ignored -> future.complete(null));

    return future;
  }
}
