package com.garletia.service.http.impl.netty.frame;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.mule.runtime.api.util.LazyValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for received web socket frames.
 */
public class WebSocketFramesHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketFramesHandler.class);

  private final LazyValue<ExecutorService> schedulerToCompleteWhenNonFinal;

  private final Consumer<NettyWebSocketFrame> onFirstFrame;

  /**
   * Not null only while a fragmented message is open. Without synchronization, this assumes frames
   * come from one thread in order.
   */
  private OutputStream sinkForContinuationFrames;

  /**
   * Creates a new instance
   *
   * @param schedulerToCompleteWhenNonFinal a scheduler to process the first frame if it was not final. In certain cases, when
   *                                        the processing code read the payload directly from the available input stream, a
   *                                        deadlock could happen if we do not execute further continuation frames in a
   *                                        different thread.
   * @param onFirstFrame function to be executed on the first frame received
   */
  public WebSocketFramesHandler(LazyValue<ExecutorService> schedulerToCompleteWhenNonFinal, Consumer<NettyWebSocketFrame> onFirstFrame) {
    this.schedulerToCompleteWhenNonFinal = schedulerToCompleteWhenNonFinal;
    this.onFirstFrame = onFirstFrame;
  }

  public void onFrame(WebSocketFrame webSocketFrame) throws IOException {
    LOGGER.debug("Received frame type={}, final={}", webSocketFrame.getClass().getName(), webSocketFrame.isFinalFragment());

    if (webSocketFrame instanceof ContinuationWebSocketFrame) {

      // A continuation frame with no message open means the frame order was broken.
      if (sinkForContinuationFrames == null) {
        throw new IllegalStateException("Received a continuation frame, but there is no sink where we can write it");
      }

      byte[] bytes = ByteBufUtil.getBytes(webSocketFrame.content());
      sinkForContinuationFrames.write(bytes);

      if (webSocketFrame.isFinalFragment()) {
        closeContinuationsSink();
      }

      return;
    }

    // This is the first frame of a websocket message
    NettyWebSocketFrame adaptedFrame = new NettyWebSocketFrame(webSocketFrame, null);
    // If this is a non-final message, let's make sure onFirstFrame callback is processed on a different thread so that we don't
    // deadlock if the processing code consumes the payload, which will need to read the next frames, which at this point has
    // stopped to run
    sinkForContinuationFrames = adaptedFrame.getSinkForContinuation().orElse(null);
    if (!webSocketFrame.isFinalFragment()) {
      try {
        // The scheduler is created only on first use, when a fragmented message arrives.
        schedulerToCompleteWhenNonFinal.get().submit(() -> onFirstFrame.accept(adaptedFrame));
      } catch (RejectedExecutionException ree) {
        LOGGER.warn("Couldn't schedule task to handle first websocket frame. Handling it synchronously. This may result in a blocked thread if the payload consumer is executed inside the callback", ree);
        onFirstFrame.accept(adaptedFrame);
      }
    } else {
      onFirstFrame.accept(adaptedFrame);
    }
  }

  public void cancel() throws IOException {
    closeContinuationsSink();
  }

  /**
   * Closing marks the end of the consumer's input stream; the field is cleared so later
   * continuation frames fail instead of writing to a closed sink.
   */
  private void closeContinuationsSink() throws IOException {
    if (sinkForContinuationFrames != null) {
      LOGGER.debug("Closing continuation frames sink");
      sinkForContinuationFrames.close();
      sinkForContinuationFrames = null;
    }
  }
}
