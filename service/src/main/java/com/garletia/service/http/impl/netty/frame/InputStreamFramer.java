package com.garletia.service.http.impl.netty.frame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Operators;

/**
 * This class is the core of the unidirectional stream implementation. It contains the logic to encode an input stream into
 * websocket frames
 * <p>
 * Consider that a non-trivial part of this code is around the logic deciding whether the current frame is final or not. It
 * will always be a binary or text frame if it is the first one (frame no 0) or a continuation frame otherwise. It will be
 * the final frame only if we reached the end of the stream.
 */
public class InputStreamFramer {

  private static final Logger LOGGER = LoggerFactory.getLogger(InputStreamFramer.class);

  public interface WebSocketFrameCallback {

    /**
     * Callback invoked when the next frame is ready to be written.
     *
     * @param frame the frame ready to be written
     */
    void onWebSocketFrame(WebSocketFrame frame);

    /**
     * Callback invoked after the stream has been consumed in its entirety. No more frames will be generated.
     */
    void onStreamConsumed();
  }

  private static final int END_OF_STREAM = -1;
  private final WebSocketFrameCallback callback;
  private final int bufferSize;
  private final InputStream inputStream;
  private final boolean isText;
  /**
   * Stays true until the first frame is sent. It picks text or binary over continuation, and it
   * makes the initial read run once.
   */
  private boolean isFirstFrame = true;
  /**
   * Holds data already read but not yet sent. The framer reads one chunk ahead so it knows whether
   * the pending chunk is final.
   */
  private byte[] lastFrameBuffer;
  /**
   * Byte count in lastFrameBuffer, or -1 once the stream has ended.
   */
  private int lastFrameLength;
  // True while frames are sent: a request from a frame callback then only adds to demand.
  private boolean requesting;
  private long demand;

  public InputStreamFramer(InputStream inputStream, WebSocketFrameCallback callback, boolean isText) {
    this(inputStream, callback, isText, 8 * 1024);
  }

  /**
   * @param inputStream content of the text of binary websocket message
   * @param callback callback notified of each generated frame and of the end of the stream
   * @param isText determines whether the websocket message content is a text or binary message.
   * @param maxFragmentSize maximum frame size in bytes. Continuation frames can be requested assuming each has at most this size
   */
  public InputStreamFramer(InputStream inputStream, WebSocketFrameCallback callback,boolean isText,
                           int maxFragmentSize) {
    this.inputStream = Objects.requireNonNull(inputStream, "Input stream must not be null");
    this.isText = isText;
    this.callback = callback;
    this.bufferSize = maxFragmentSize;
    // This array is replaced on the first request, so this allocation only sets up the state.
    lastFrameBuffer = new byte[maxFragmentSize];
    lastFrameLength = 0;
  }

  /**
   * Generate all the frames for this input stream.
   */
  public void requestAllFrames() throws IOException {
    requestFrames(Long.MAX_VALUE);
  }

  /**
   * Request a maximum number of frames to be sent to the {@link InputStreamFramer.WebSocketFrameCallback}.
   *
   * @param maxFrames maximum number of frames that are going to be generated on this invocation
   */
  public void requestFrames(long maxFrames) throws IOException {
    LOGGER.debug("Sending frames for a {} message", isText ? "text" : "binary");
    // A request for zero frames must not read, because reading would consume data without sending
    // it.
    if (maxFrames == 0) {
      return;
    }

    if (requesting) {
      demand = Operators.addCap(demand, maxFrames);
      return;
    }
    requesting = true;
    demand = maxFrames;
    long sentInThisInvocation = 0;
    if (isFirstFrame) {
      lastFrameBuffer = new byte[bufferSize];
      // The initial read-ahead happens only once. Later calls use the chunk left pending by the
      // previous call.
      lastFrameLength = inputStream.read(lastFrameBuffer);
    }

    // Reached only for an empty stream, because lastFrameLength is -1 only before any frame is
    // sent. A single empty final text or binary frame is sent so the message still exists.
    if (END_OF_STREAM == lastFrameLength) {
      callback.onWebSocketFrame(newFrame(lastFrameBuffer, 0, true, isFirstFrame, isText));
      inputStream.close();
      callback.onStreamConsumed();
      return;
    }

    // At this point, lastFrame is not null
    byte[] forwardFrameBuffer = new byte[bufferSize];

    // Each pass sends the pending chunk and reads the next one. When that read returns -1, the
    // chunk just sent is marked final. For example, 20 KiB with 8 KiB buffers gives frames of 8, 8
    // and 4 KiB, with only the last one final.
    boolean endOfStreamReached = false;
    while (!endOfStreamReached && sentInThisInvocation < demand) {
      int forwardFrameLength = inputStream.read(forwardFrameBuffer);
      endOfStreamReached = END_OF_STREAM == forwardFrameLength;
      WebSocketFrame webSocketFrame = newFrame(lastFrameBuffer, lastFrameLength, endOfStreamReached, isFirstFrame, isText);
      LOGGER.debug("About to send a frame type={}, length={}, final={}", webSocketFrame.getClass().getName(), lastFrameLength, webSocketFrame.isFinalFragment());
      callback.onWebSocketFrame(webSocketFrame);
      sentInThisInvocation++;
      isFirstFrame = false;
      // The chunk just read becomes the pending one for the next pass or the next call.
      lastFrameLength = forwardFrameLength;

      // Just swapping last frame buffer with forward frame buffer
      byte[] aux = forwardFrameBuffer;
      forwardFrameBuffer = lastFrameBuffer;
      lastFrameBuffer = aux;
    }
    requesting = false;

    if (endOfStreamReached) {
      inputStream.close();
      callback.onStreamConsumed();
    }
  }

  /**
   * Stops framing the contents of this stream by closing it.
   */
  public void cancel() {
    try {
      inputStream.close();
    } catch (IOException e) {
      LOGGER.warn("There was a problem while closing a websocket message content stream", e);
    }
  }

  /**
   * @param buffer buffer with data for this frame
   * @param bytesActuallyRead the total number of bytes present in the given buffer for this frame.
   * @param isLastFrame true if buffer contains the last portion of the streamed data to be consumed
   * @param isFirstFrame true if current frame is the 0-index frame of the streamed data to be consumed
   * @param isText true if current frame should be a text-type frame
   * @return an union type frame
   */
  private static WebSocketFrame newFrame(byte[] buffer, int bytesActuallyRead, boolean isLastFrame, boolean isFirstFrame, boolean isText) {
    // A read of zero or -1 gives an empty payload. Otherwise the bytes are copied so the buffer
    // can be reused.
    ByteBuf byteBuf = bytesActuallyRead <= 0 ? Unpooled.EMPTY_BUFFER :
        ByteBufAllocator.DEFAULT.buffer(bytesActuallyRead, bytesActuallyRead).writeBytes(buffer, 0, bytesActuallyRead);

    if (isFirstFrame) {
      if (isText) {
        return new TextWebSocketFrame(isLastFrame, 0, byteBuf);
      } else {
        return new BinaryWebSocketFrame(isLastFrame, 0, byteBuf);
      }
    } else {
      return new ContinuationWebSocketFrame(isLastFrame, 0, byteBuf);
    }
  }
}
