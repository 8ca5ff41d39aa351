package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.netty.frame.FramedPublisher;
import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;

import reactor.netty.http.websocket.WebsocketOutbound;

/**
 * Client side of a WebSocket opened through the reactor-netty client. It cannot reconnect, and it is closed once a close
 * status is known, whichever end sent it.
 */
public class NettyOutboundWebSocket extends AbstractNettyWebSocket {

  private final String socketId;
  private final URI uri;
  /**
   * The reactor-netty outbound of this connection. All sends and the close go through it.
   */
  private final WebsocketOutbound outbound;
  private final WebSocketCallback callback;
  /**
   * Stays false until onClose sees a close status, whichever end sent it.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);

  public NettyOutboundWebSocket(String socketId, URI uri, WebsocketOutbound outbound, WebSocketCallback callback) {
    this.socketId = socketId;
    this.uri = uri;
    this.outbound = outbound;
    this.callback = callback;
  }

  @Override
  public String getId() {
    return socketId;
  }

  @Override
  public WebSocketType getType() {
    return WebSocketType.OUTBOUND;
  }

  @Override
  public WebSocketProtocol getProtocol() {
    return WebSocketProtocol.forScheme(uri.getScheme());
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public boolean supportsReconnection() {
    return false;
  }

  @Override
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler) {
    return WebSocketUtils.failedFuture(new UnsupportedOperationException());
  }

  /**
   * Streams the content as a text or binary message, fragmented in frames of at most 8 KB.
   */
  @Override
  public CompletableFuture<Void> send(InputStream content, MediaType mediaType) {
    // close() does not set the flag itself, so sends are accepted until a close status reaches
    // onClose.
    if (isClosed()) {
      return WebSocketUtils.failedFuture(new WebSocketClosedException(this));
    }
    // then() drops the emitted values. The future completes when the whole stream has been written
    // and fails if writing fails.
    return outbound.sendObject(new FramedPublisher(content, MediaTypeUtils.isStringRepresentable(mediaType))).then()
        .toFuture();
  }

  @Override
  protected CompletableFuture<Void> sendFrame(WebSocketFrame frame) {
    return outbound.sendObject(frame).then().toFuture();
  }

  /**
   * Sends a close frame; the client then closes the connection without waiting for the server's answer.
   */
  @Override
  public CompletableFuture<Void> close(WebSocketCloseCode code, String reason) {
    // This does not mark the socket closed; the flag turns when the close status comes back
    // through onClose.
    return outbound.sendClose(code.getProtocolCode(), reason).toFuture();
  }

  @Override
  public boolean isClosed() {
    return closed.get();
  }

  @Override
  public boolean isConnected() {
    return !closed.get();
  }

  /**
   * Called with the close status sent or received; only the first one reaches the callback.
   */
  void onClose(WebSocketCloseStatus status) {
    if (closed.compareAndSet(false, true)) {
      // The protocol code is mapped back to a close code, and the reason text is passed as
      // received.
      callback.onClose(this, WebSocketCloseCode.fromProtocolCode(status.code()), status.reasonText());
    }
  }
}
