package com.garletia.service.http.impl.service.client.ws;

import com.garletia.service.http.impl.service.client.ws.reconnect.OutboundWebSocketReconnectionHandler;
import com.garletia.service.http.impl.service.ws.AbstractGrizzlyWebSocket;
import com.ning.http.client.providers.grizzly.websocket.GrizzlyWebSocketAdapter;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

/**
 * A web socket opened by the client, over an async-http-client socket. It can be reconnected with the request that
 * opened it.
 */
public class OutboundWebSocket extends AbstractGrizzlyWebSocket {

  private final OutboundWebSocketReconnectionHandler reconnectionHandler;
  /**
   * Only close() sets this flag. A close started by the peer leaves it false.
   */
  private volatile boolean closed;

  public OutboundWebSocket(String id, URI uri, WebSocketProtocol protocol, GrizzlyWebSocketAdapter socket,
                           OutboundWebSocketReconnectionHandler reconnectionHandler) {
    super(id, uri, protocol, socket.getGrizzlyWebSocket());
    this.reconnectionHandler = reconnectionHandler;
  }

  @Override
  public WebSocketType getType() {
    return WebSocketType.OUTBOUND;
  }

  /**
   * Sends a close frame with {@code code} and {@code reason}; from then on the socket counts as closed.
   */
  @Override
  public CompletableFuture<Void> close(WebSocketCloseCode code, String reason) {
    // The flag is set before the frame is written, so isClosed() is true even if writing the close
    // frame throws.
    closed = true;
    getGrizzlySocket().close(code.getProtocolCode(), reason);
    // The future is already complete when returned. It does not wait for the peer to answer the
    // close.
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public boolean supportsReconnection() {
    return true;
  }

  @Override
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler) {
    // The handler holds the request, options, id and callback that opened this socket.
    return reconnectionHandler.reconnect(this, retryPolicyTemplate, scheduler);
  }
}
