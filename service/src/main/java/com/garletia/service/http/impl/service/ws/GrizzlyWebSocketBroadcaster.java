package com.garletia.service.http.impl.service.ws;

import static java.nio.charset.CodingErrorAction.REPLACE;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.retry.policy.NoRetryPolicyTemplate;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for {@link WebSocketBroadcaster}
 */
public class GrizzlyWebSocketBroadcaster implements WebSocketBroadcaster {

  private static final Logger LOGGER = LoggerFactory.getLogger(GrizzlyWebSocketBroadcaster.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> webSockets, TypedValue<InputStream> message,
                                           BiConsumer<WebSocket, Throwable> errorCallback) {
    return broadcast(webSockets, message, errorCallback, new NoRetryPolicyTemplate(), null);
  }

  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> webSockets, TypedValue<InputStream> message,
                                           BiConsumer<WebSocket, Throwable> errorCallback,
                                           RetryPolicyTemplate retryPolicyTemplate, Scheduler reconnectionScheduler) {
    return new BroadcastAction(webSockets, message, errorCallback, retryPolicyTemplate, reconnectionScheduler).broadcast();
  }

  private interface FrameFactory {

    /**
     * @return the {@code bytes} array in a valid web socket frame
     */
    default byte[] asFrame(WebSocket webSocket, byte[] bytes) {
      return asFrame(webSocket, bytes, 0, bytes.length);
    }

    /**
     * @return the {@code bytes} at the pointed {@code offset} and {@code len} in a valid web socket frame
     */
    byte[] asFrame(WebSocket webSocket, byte[] bytes, int offset, int len);

    /**
     * Same as {@link #asFrame(WebSocket, byte[])} but returns a fragment instead of a complete frame
     */
    default byte[] asFragment(WebSocket webSocket, byte[] bytes, boolean last) {
      return asFragment(webSocket, bytes, 0, bytes.length, last);
    }

    /**
     * Same as {@link #asFrame(WebSocket, byte[], int, int)} but returns a fragment instead of a complete frame
     */
    byte[] asFragment(WebSocket webSocket, byte[] bytes, int offset, int len, boolean last);
  }

  private class TextFrameFactory implements FrameFactory {

    // Decodes in the content's charset; a character split at a chunk's end waits for the next chunk.
    private final CharsetDecoder decoder;
    private ByteBuffer rest = ByteBuffer.allocate(0);

    private TextFrameFactory(Charset charset) {
      decoder = charset.newDecoder().onMalformedInput(REPLACE).onUnmappableCharacter(REPLACE);
    }

    @Override
    public byte[] asFrame(WebSocket webSocket, byte[] bytes, int offset, int len) {
      return asFragment(webSocket, bytes, offset, len, true);
    }

    @Override
    public byte[] asFragment(WebSocket webSocket, byte[] bytes, int offset, int len, boolean last) {
      ByteBuffer in = ByteBuffer.allocate(rest.remaining() + len).put(rest).put(bytes, offset, len).flip();
      CharBuffer text = CharBuffer.allocate(in.limit());
      decoder.decode(in, text, last);
      rest = in;
      return webSocket.toTextFrame(text.flip().toString(), last);
    }
  }

  private class BinaryFrameFactory implements FrameFactory {

    @Override
    public byte[] asFrame(WebSocket webSocket, byte[] bytes, int offset, int len) {
      return webSocket.toBinaryFrame(slice(bytes, offset, len), true);
    }

    @Override
    public byte[] asFragment(WebSocket webSocket, byte[] bytes, int offset, int len, boolean last) {
      return webSocket.toBinaryFrame(slice(bytes, offset, len), last);
    }

    /**
     * Returns the array itself, uncopied, when len covers the whole array. That assumes offset is
     * 0, which holds for every caller here.
     */
    private byte[] slice(byte[] bytes, int offset, int len) {
      if (bytes.length == len) {
        return bytes;
      }
      byte[] slice = new byte[len];
      System.arraycopy(bytes, offset, slice, 0, len);
      return slice;
    }
  }

  private class BroadcastAction {

    private final Collection<WebSocket> sockets;
    private final TypedValue<InputStream> content;
    private final BiConsumer<WebSocket, Throwable> errorCallback;
    /**
     * Holds socket ids and is written from send-completion callbacks on other threads, hence the
     * concurrent set.
     */
    private final Set<String> failedSockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final FrameFactory frameFactory;
    // Size of the chunks in which the content is read and sent
    private final int frameSize = 8 * 1024;

    private final RetryPolicyTemplate retryPolicyTemplate;
    private final Scheduler reconnectionScheduler;

    // this flag indicates if WebSockets are being used in streaming mode, which is determined by the content size.
    // We need this to encode the fragments when needed. If it's false, the whole content is sent in one single frame
    private boolean streaming = false;

    public BroadcastAction(Collection<WebSocket> webSockets, TypedValue<InputStream> content,
                           BiConsumer<WebSocket, Throwable> errorCallback, RetryPolicyTemplate retryPolicyTemplate,
                           Scheduler reconnectionScheduler) {
      this.sockets = webSockets;
      this.content = content;
      this.errorCallback = errorCallback;
      this.retryPolicyTemplate = retryPolicyTemplate;
      this.reconnectionScheduler = reconnectionScheduler;
      MediaType mediaType = content.getDataType().getMediaType();
      this.frameFactory = MediaTypeUtils.isStringRepresentable(mediaType)
          ? new TextFrameFactory(mediaType.getCharset().orElse(Charset.defaultCharset())) : new BinaryFrameFactory();
    }

    /**
     * Keeps one chunk behind the read: a chunk is sent only after the next read shows more data
     * follows, so only the true last chunk is marked final. For example, 20 KB of content is sent
     * as 8 KB and 8 KB fragments followed by a final 4 KB fragment. Content that fits in a single
     * read goes out as one complete frame.
     */
    private CompletableFuture<Void> broadcast() {
      //we need two buffers to assure that the last frame will be a final frame
      byte[] readBuffer = new byte[frameSize];
      byte[] writeBuffer = new byte[frameSize];
      int write = 0;
      CompletableFuture<Void> composedFuture = null;
      Latch latch = new Latch();
      InputStream value = content.getValue();

      try {
        int read;
        while (!allSocketsFailed() && (read = value.read(readBuffer, 0, readBuffer.length)) != -1) {

          if (write > 0) {
            streaming = true;
            final int len = write;
            // The fragment length is captured in len because write is reassigned before the
            // asynchronous frame building runs.
            CompletableFuture<Void> future = doBroadcast(sockets, writeBuffer,
                                                         (ws, data) -> frameFactory.asFragment(ws, data, 0, len, false))
                                                             .whenComplete((v, e) -> {
                                                               if (e != null) {
                                                                 latch.release();
                                                               }
                                                             });

            // Chains the sends so they are awaited in order. The latch is released early if any
            // chunk fails.
            composedFuture = composedFuture == null ? future : composedFuture.thenCompose(v -> future);
          }

          // This overwrites writeBuffer while a send may still be in flight. The frame factory is
          // applied synchronously inside doBroadcast, so the bytes have already been copied into
          // the frame by then.
          System.arraycopy(readBuffer, 0, writeBuffer, 0, read);
          write = read;
        }

        if (composedFuture != null) {
          composedFuture.whenComplete((v, e) -> {
            latch.release();
          });
          // Blocks the calling thread until every fragment sent so far has completed or one has
          // failed. Only then is the final frame sent.
          latch.await();
        }

        // Empty content sends nothing, and no final frame is sent once every socket has failed.
        if (write == 0 || allSocketsFailed()) {
          logBroadcastCompleted();
          return CompletableFuture.completedFuture(null);
        }

        // Trims the last chunk so the frame carries only the bytes that were read.
        if (write < writeBuffer.length) {
          byte[] exactSize = writeBuffer;
          writeBuffer = new byte[write];
          System.arraycopy(exactSize, 0, writeBuffer, 0, write);
        }

        return doBroadcast(sockets, writeBuffer,
                           (ws, data) -> streaming ? frameFactory.asFragment(ws, data, true) : frameFactory.asFrame(ws, data))
                               .whenComplete((v, e) -> logBroadcastCompleted());
      } catch (Throwable t) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Could not broadcast message: " + t.getMessage() + ". Target sockets were: " + socketsToString(), t);
        }
        return WebSocketUtils.failedFuture(new MuleRuntimeException(I18nMessageFactory
            .createStaticMessage("Could not perform broadcast: " + t.getMessage()), t));
      }
    }

    /**
     * The returned future completes once every socket has been counted, whether it was skipped,
     * completed sending or failed. Errors are reported per socket through errorCallback and never
     * fail the future itself. An empty socket collection leaves the future incomplete.
     */
    private CompletableFuture<Void> doBroadcast(Collection<WebSocket> sockets, byte[] data,
                                                BiFunction<WebSocket, byte[], byte[]> frameFactory) {

      byte[] frame = null;
      final int totalSockets = sockets.size();
      AtomicInteger socketCount = new AtomicInteger(0);
      final CompletableFuture<Void> sink = new CompletableFuture<>();

      for (WebSocket ws : sockets) {
        try {
          final WebSocket socket = assureConnected(ws, retryPolicyTemplate.isEnabled());
          if (socket == null) {
            incrementAndComplete(socketCount, totalSockets, sink);
            continue;
          }

          // The frame is built once and shared by all sockets, using the first connected socket to
          // encode it.
          if (frame == null) {
            frame = frameFactory.apply(socket, data);
          }

          socket.sendFrame(frame).whenComplete((v, e) -> {
            if (e != null) {
              handleSocketError(socket, e);
            }
            incrementAndComplete(socketCount, totalSockets, sink);
          });
        } catch (Throwable t) {
          handleSocketError(ws, t);
          incrementAndComplete(socketCount, totalSockets, sink);
        }
      }

      return sink;
    }

    /**
     * Uses >= so that completing more than once cannot go unnoticed. The sink completes on the
     * top-th count.
     */
    private void incrementAndComplete(AtomicInteger count, int top, CompletableFuture<Void> sink) {
      if (count.addAndGet(1) >= top) {
        sink.complete(null);
      }
    }

    private void handleSocketError(WebSocket socket, Throwable e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found exception while broadcasting to WebSocket. " + e.getMessage() +
            ". Socket was: " + socket.toString(), e);
      }
      failedSockets.add(socket.getId());
      errorCallback.accept(socket, e);
    }

    /**
     * If the given {@code socket} has already failed or is closed, then {@code null} is returned.
     * <p>
     * If the given {@code socket} is disconnected and {@code reconnect} is true, then an attempt is made to
     * reconnect it. If the reconnection is successful, then the returned socket is recursively validated by
     * invoking {@code assureConnected} once more
     * <p>
     * If the socket is connected, then it's returned 'as is'
     * <p>
     *
     * @param socket    a {@link WebSocket}
     * @param reconnect whether to reconnect the socket or not
     * @return {@code null} if the socket is either closed or couldn't be reconnected; or the {@code socket} itself if
     * it was either connected or successfully reconnected
     */
    private WebSocket assureConnected(WebSocket socket, boolean reconnect) {
      if (failedSockets.contains(socket.getId())) {
        return null;
      }

      if (socket.isConnected()) {
        return socket;
      }

      if (reconnect && !socket.isClosed()) {
        if (socket.supportsReconnection()) {
          try {
            // Blocks until reconnection completes. The reconnected socket is checked again with
            // reconnection disabled, so a second reconnection is never attempted.
            return assureConnected(socket.reconnect(retryPolicyTemplate, reconnectionScheduler).get(), false);
          } catch (ExecutionException e) {
            LOGGER.error(String.format("WebSocket '%s' found exception during reconnection. Will skip from broadcast",
                                       socket.getId()),
                         e);
            return null;
          } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            LOGGER.error(String.format("WebSocket '%s' got interrupted during reconnection. Will skip from broadcast",
                                       socket.getId()),
                         e);
            return null;
          }
        } else {
          LOGGER.info("WebSocket '{}' is not connected and is not reconnectable. Will skip from broadcast", socket.getId());
        }
      } else {
        LOGGER.info("WebSocket '{}' is not connected. Will skip from broadcast", socket.getId());
      }

      return null;
    }

    /**
     * Compares counts of ids, not identities, so duplicate ids in sockets can stop the broadcast
     * before every socket has failed.
     */
    private boolean allSocketsFailed() {
      return failedSockets.size() >= sockets.size();
    }

    private void logBroadcastCompleted() {
      if (LOGGER.isDebugEnabled()) {
        String recipients = "Recipient list was: " + socketsToString();
        if (failedSockets.isEmpty()) {
          LOGGER.debug("Broadcast successful to all target WebSockets. " + recipients);
        } else {
          String failed = failedSockets.stream()
              .collect(Collectors.joining(", "));
          LOGGER.debug("Broadcast completed, but delivery to the following WebSockets failed: {}. {}", failed, recipients);
        }
      }
    }

    private String socketsToString() {
      return sockets.stream()
          .map(WebSocket::getId)
          .collect(Collectors.joining(", "));
    }
  }
}
