package com.garletia.service.http.impl.service.ws;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.EmptyCompletionHandler;
import org.glassfish.grizzly.memory.Buffers;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.frametypes.BinaryFrameType;
import org.glassfish.grizzly.websockets.frametypes.TextFrameType;
import org.glassfish.grizzly.websockets.rfc6455.RFC6455Handler;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

/**
 * Base for the web sockets over a Grizzly socket: identity, groups, streamed sends, the frames shared by
 * {@link GrizzlyWebSocketBroadcaster} and the {@link FragmentHandler}s for incoming fragmented messages.
 * <p>
 * Frames are written as raw bytes on the socket's connection, masked when the socket is {@link WebSocketType#OUTBOUND}
 * (a client), so the Grizzly socket must be a {@link SimpleWebSocket}.
 */
public abstract class AbstractGrizzlyWebSocket implements WebSocket, FragmentHandlerProvider {

  /**
   * 8 KB is 8192 bytes. This is both the size of an outgoing fragment and the pipe buffer for an
   * incoming fragmented message.
   */
  private static final int FRAME_SIZE = 8 * 1024;

  private final String id;
  private final URI uri;
  private final WebSocketProtocol protocol;
  private final org.glassfish.grizzly.websockets.WebSocket socket;
  private final ProtocolHandler protocolHandler;
  private final List<String> groups = new CopyOnWriteArrayList<>();
  /**
   * Whether the last frame sent was a non-final fragment, so the next frame built is a continuation.
   */
  private volatile boolean sendingFragmented;

  protected AbstractGrizzlyWebSocket(String id, URI uri, WebSocketProtocol protocol,
                                     org.glassfish.grizzly.websockets.WebSocket socket) {
    this.id = id;
    this.uri = uri;
    this.protocol = protocol;
    this.socket = socket;
    // The handler is read once, so a socket whose field cannot be read fails here, at
    // construction.
    this.protocolHandler = protocolHandlerOf(socket);
  }

  protected org.glassfish.grizzly.websockets.WebSocket getGrizzlySocket() {
    return socket;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public WebSocketProtocol getProtocol() {
    return protocol;
  }

  @Override
  public List<String> getGroups() {
    return groups;
  }

  @Override
  public void addGroup(String group) {
    // Adding a group twice lists it twice, and removeGroup then drops only one of the two entries.
    groups.add(group);
  }

  @Override
  public void removeGroup(String group) {
    groups.remove(group);
  }

  /**
   * The connection is checked too, since a client socket closed by its peer stays in Grizzly's closing state.
   */
  @Override
  public boolean isConnected() {
    return socket.isConnected() && protocolHandler.getConnection().isOpen();
  }

  /**
   * Streams {@code content} as one message in fragments of 8 KB, text or binary by {@code mediaType}. The future
   * completes when every fragment has been written.
   */
  @Override
  public CompletableFuture<Void> send(InputStream content, MediaType mediaType) {
    // Media types that can be represented as a string go as text frames. All others go as binary
    // frames.
    DataFrameEmitter emitter = new MessageEmitter(MediaTypeUtils.isStringRepresentable(mediaType));
    byte[] buffer = new byte[FRAME_SIZE];
    // The chain starts with a completed future so that allOf has something to combine the first
    // fragment with.
    CompletableFuture<Void> sent = CompletableFuture.completedFuture(null);
    try {
      int read;
      do {
        // A short read is the end of the content; content ending on a chunk boundary ends with an empty fragment.
        read = IOUtils.read(content, buffer);
        // 20,000 bytes go as 8192, 8192 and a last fragment of 3616. Exactly 16,384 bytes go as
        // 8192, 8192 and an empty last fragment.
        sent = CompletableFuture.allOf(sent, emitter.stream(buffer, 0, read, read < buffer.length));
      } while (read == buffer.length);
      return sent;
    } catch (IOException e) {
      // Fragments already written are not recalled, and no last fragment follows them.
      return WebSocketUtils.failedFuture(e);
    }
  }

  @Override
  public byte[] toTextFrame(String data, boolean last) {
    // The continuation state changes only when a frame is sent, so frames must be sent in the
    // order they are built.
    return frame(true, !sendingFragmented, data.getBytes(UTF_8), last);
  }

  @Override
  public byte[] toBinaryFrame(byte[] data, boolean last) {
    return frame(false, !sendingFragmented, data, last);
  }

  /**
   * Writes the wire bytes of one frame on the socket's connection.
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public CompletableFuture<Void> sendFrame(byte[] frame) {
    // 0x80 is the FIN bit of the first byte. When it is clear, the message continues in the next
    // frame.
    sendingFragmented = (frame[0] & 0x80) == 0;
    CompletableFuture<Void> future = new CompletableFuture<>();
    Connection connection = protocolHandler.getConnection();
    // The bytes go straight to the connection, bypassing the Grizzly socket's own send methods, so
    // they must already be complete frames.
    connection.write(Buffers.wrap(connection.getMemoryManager(), frame), new EmptyCompletionHandler() {

      @Override
      public void completed(Object result) {
        future.complete(null);
      }

      @Override
      public void failed(Throwable t) {
        future.completeExceptionally(t);
      }
    });
    return future;
  }

  /**
   * Returns a handler whose {@link FragmentHandler#getInputStream()} yields the fragments written to it, for an incoming
   * fragmented message. It is read on another thread than the one writing the fragments, since a write waits while the
   * reader is behind. {@link FragmentHandler#complete()} ends the stream on the last fragment,
   * {@link FragmentHandler#abort()} makes reading it fail; either disposes the handler.
   */
  @Override
  public FragmentHandler getFragmentHandler(Consumer<FragmentHandler> disposeCallback) {
    return new PipedFragmentHandler(disposeCallback);
  }

  /**
   * Builds a frame with a fresh handler, which masks it when this is a client socket; a frame that does not start a
   * message gets the continuation opcode.
   */
  private byte[] frame(boolean text, boolean first, byte[] payload, boolean last) {
    // The flag passed to the handler asks it to mask the frame, which applies only when this
    // socket is a client.
    byte[] frame = new RFC6455Handler(getType() == WebSocketType.OUTBOUND)
        .frame(new DataFrame(text ? new TextFrameType() : new BinaryFrameType(), payload, last));
    if (!first) {
      // Byte 0 holds FIN, three reserved bits and a four-bit opcode. Keeping only 0x80 sets opcode
      // 0, the continuation opcode. For example, 0x81 becomes 0x80 and 0x02 becomes 0x00.
      frame[0] &= (byte) 0x80;
    }
    return frame;
  }

  /**
   * Grizzly writes raw frames only from within the socket, so its protocol handler, which holds the connection, is
   * read reflectively.
   */
  private static ProtocolHandler protocolHandlerOf(org.glassfish.grizzly.websockets.WebSocket socket) {
    try {
      // The field is looked up by name on SimpleWebSocket, so a socket of another class cannot be
      // used here.
      Field field = SimpleWebSocket.class.getDeclaredField("protocolHandler");
      field.setAccessible(true);
      return (ProtocolHandler) field.get(socket);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Emits the frames of one outgoing message: the first one text or binary, the following ones continuations.
   */
  private class MessageEmitter implements DataFrameEmitter {

    private final boolean text;
    private boolean first = true;

    private MessageEmitter(boolean text) {
      this.text = text;
    }

    @Override
    public CompletableFuture<Void> stream(byte[] data, int offset, int length, boolean isLastFrame) {
      // DataFrame takes a whole array, so the slice is copied. The caller's buffer is also reused
      // for the next read.
      byte[] payload = new byte[length];
      System.arraycopy(data, offset, payload, 0, length);
      CompletableFuture<Void> sent = sendFrame(frame(text, first, payload, isLastFrame));
      // After the last frame the next call starts a new message. After any other frame it
      // continues the current one.
      first = isLastFrame;
      return sent;
    }

    @Override
    public CompletableFuture<Void> send(byte[] data, int offset, int length) {
      // Sent as a final frame. If a streamed message is still open, this frame ends it as a
      // continuation.
      return stream(data, offset, length, true);
    }
  }

  /**
   * The stream read by the message's consumer, fed by the fragments written to it.
   */
  private static class PipedFragmentHandler extends PipedInputStream implements FragmentHandler {

    private final PipedOutputStream out;
    private final Consumer<FragmentHandler> disposeCallback;
    private final AtomicBoolean open = new AtomicBoolean(true);
    private volatile boolean aborted;

    private PipedFragmentHandler(Consumer<FragmentHandler> disposeCallback) {
      // A write larger than the free buffer space waits until the reader has drained enough of it.
      super(FRAME_SIZE);
      this.disposeCallback = disposeCallback;
      try {
        out = new PipedOutputStream(this);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public int read() throws IOException {
      int read = super.read();
      // After the writing side is closed, the end of the stream reads as -1. An abort turns that
      // end into an IOException.
      if (read == -1 && aborted) {
        throw new IOException("The message was aborted before its last fragment");
      }
      return read;
    }

    @Override
    public boolean write(byte[] fragment) throws IOException {
      // After complete or abort, further fragments are refused with false rather than failing.
      if (!open.get()) {
        return false;
      }
      out.write(fragment);
      return true;
    }

    @Override
    public InputStream getInputStream() {
      return this;
    }

    @Override
    public void complete() {
      dispose();
    }

    @Override
    public void abort() {
      aborted = true;
      dispose();
    }

    private void dispose() {
      // Only the first of complete and abort closes the stream and calls back. Later calls do
      // nothing.
      if (open.compareAndSet(true, false)) {
        // Once the writing side is closed, the reader sees the end of the stream after the bytes
        // already buffered.
        IOUtils.closeQuietly(out);
        disposeCallback.accept(this);
      }
    }
  }
}
