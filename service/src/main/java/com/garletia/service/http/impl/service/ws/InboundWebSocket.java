/*
 * Connects an accepted Grizzly web socket to the path's handler. A Listener on the Grizzly socket
 * passes each whole text or binary message on as an input stream with media type TEXT or BINARY,
 * and writes fragments into the current FragmentHandler. Closes from this side and from the peer
 * both end in onClose, which tells the connection handler at most once; the closing flag makes the
 * Listener ignore the peer's reply to a close started here. When an idle timeout is set, a check
 * on the scheduler reschedules itself from the time anything was last received.
 */
package com.garletia.service.http.impl.service.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.garletia.service.http.impl.service.client.ws.DefaultWebSocketMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.glassfish.grizzly.websockets.ClosingFrame;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocketAdapter;
import org.glassfish.grizzly.websockets.rfc6455.RFC6455Handler;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

/**
 * A web socket accepted by the Grizzly server. It listens to its Grizzly socket and hands the messages and the close to
 * the {@link WebSocketHandler} of its path. A fragmented message is read by the message handler on the scheduler while
 * its fragments arrive; the handler's idle timeout closes the socket when nothing arrives for that long.
 */
public class InboundWebSocket extends AbstractGrizzlyWebSocket {

  private final WebSocketHandler handler;
  private final GrizzlyWebSocketRequest request;
  private final Scheduler scheduler;
  /**
   * Becomes true once, in onClose; isClosed reports it and the idle check stops on it.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Marks a close started by this side, so the Listener ignores the peer's answering close frame.
   */
  private volatile boolean closing;
  /**
   * Set at construction and on each message or fragment, so idle time is measured from the later
   * of the accept and the last receipt.
   */
  private volatile long lastReceived = System.currentTimeMillis();
  /**
   * The message whose fragments are still arriving, or null between messages; the dispose callback
   * passed to getFragmentHandler sets it back to null.
   */
  private FragmentHandler fragments;

  public InboundWebSocket(SimpleWebSocket socket, WebSocketHandler handler, GrizzlyWebSocketRequest request,
                          Scheduler scheduler) {
    super(handler.getConnectionHandler().getSocketId(request), request.getRequestUri(), request.getScheme(), socket);
    this.handler = handler;
    this.request = request;
    this.scheduler = scheduler;
    socket.add(new Listener());
    long timeout = handler.getIdleSocketTimeoutMills();
    // -1 turns the idle check off; otherwise the first check runs one timeout after the accept.
    if (timeout != -1) {
      scheduler.schedule(() -> closeWhenIdle(timeout), timeout, MILLISECONDS);
    }
  }

  @Override
  public WebSocketType getType() {
    return WebSocketType.INBOUND;
  }

  /**
   * Writes the close frame alone, since Grizzly's own close drops the connection before the peer can answer, and tells the
   * handler once it is written; the peer's answer is not told again.
   */
  @Override
  public CompletableFuture<Void> close(WebSocketCloseCode code, String reason) {
    closing = true;
    // whenComplete calls onClose whether or not the frame was written, so a failed write still
    // tells the handler.
    return sendFrame(new RFC6455Handler(false).frame(new ClosingFrame(code.getProtocolCode(), reason)))
        .whenComplete((sent, failure) -> onClose(code, reason));
  }

  @Override
  public boolean isClosed() {
    return closed.get();
  }

  @Override
  public boolean supportsReconnection() {
    return false;
  }

  @Override
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler) {
    return WebSocketUtils.failedFuture(new UnsupportedOperationException());
  }

  private void onMessage(InputStream content, MediaType mediaType) {
    lastReceived = System.currentTimeMillis();
    DataType dataType = DataType.builder().type(InputStream.class).mediaType(mediaType).build();
    handler.getMessageHandler().onMessage(new DefaultWebSocketMessage(this, new TypedValue<>(content, dataType), request));
  }

  private void closeWhenIdle(long timeout) {
    // With timeout 300 and the last message 100 ms before the check, idle is 100 and the next
    // check runs 200 ms later; with nothing received for 300 ms the socket is closed with reason
    // Timeout, and that branch schedules no further check.
    long idle = System.currentTimeMillis() - lastReceived;
    if (closed.get()) {
      return;
    } else if (idle >= timeout) {
      close(WebSocketCloseCode.NORMAL_CLOSURE, "Timeout");
    } else {
      scheduler.schedule(() -> closeWhenIdle(timeout), timeout - idle, MILLISECONDS);
    }
  }

  private void onClose(WebSocketCloseCode code, String reason) {
    // Both this side's close and the peer's close frame end here; the compare-and-set lets only
    // the first reach the connection handler.
    if (closed.compareAndSet(false, true)) {
      handler.getConnectionHandler().onClose(this, request, code, reason);
    }
  }

  private void onFragment(byte[] fragment, MediaType mediaType, boolean last) {
    lastReceived = System.currentTimeMillis();
    // The first fragment of a message creates its handler and starts the message handler on the
    // scheduler, which reads the stream while later fragments are still written here.
    if (fragments == null) {
      FragmentHandler message = getFragmentHandler(disposed -> fragments = null);
      fragments = message;
      scheduler.execute(() -> onMessage(message.getInputStream(), mediaType));
    }
    try {
      fragments.write(fragment);
      if (last) {
        // Completing on the last fragment ends the stream the message handler reads.
        fragments.complete();
      }
    } catch (IOException e) {
      // A failed write aborts the message's stream.
      fragments.abort();
    }
  }

  private class Listener extends WebSocketAdapter {

    @Override
    public void onMessage(org.glassfish.grizzly.websockets.WebSocket socket, String text) {
      InboundWebSocket.this.onMessage(new ByteArrayInputStream(text.getBytes(UTF_8)), MediaType.TEXT);
    }

    @Override
    public void onMessage(org.glassfish.grizzly.websockets.WebSocket socket, byte[] bytes) {
      InboundWebSocket.this.onMessage(new ByteArrayInputStream(bytes), MediaType.BINARY);
    }

    @Override
    public void onFragment(org.glassfish.grizzly.websockets.WebSocket socket, String fragment, boolean last) {
      InboundWebSocket.this.onFragment(fragment.getBytes(UTF_8), MediaType.TEXT, last);
    }

    @Override
    public void onFragment(org.glassfish.grizzly.websockets.WebSocket socket, byte[] fragment, boolean last) {
      InboundWebSocket.this.onFragment(fragment, MediaType.BINARY, last);
    }

    @Override
    public void onClose(org.glassfish.grizzly.websockets.WebSocket socket, DataFrame frame) {
      if (!closing) {
        // The frame is a ClosingFrame, either the peer's or the one the application's socket makes
        // when the connection drops before one arrives.
        ClosingFrame closingFrame = (ClosingFrame) frame;
        InboundWebSocket.this.onClose(WebSocketCloseCode.fromProtocolCode(closingFrame.getCode()), closingFrame.getReason());
      }
    }
  }
}
