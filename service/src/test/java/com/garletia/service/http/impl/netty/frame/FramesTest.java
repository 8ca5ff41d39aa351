/*
 * Checks how FramedPublisher cuts a stream into WebSocket frames: empty text input gives one final
 * text frame with no bytes, and 16384 binary bytes give two frames of 8192; a ping frame is
 * refused.
 */
package com.garletia.service.http.impl.netty.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class FramesTest {

  @Test
  void framingRules() {
    assertEquals(List.of("TextWebSocketFrame true 0"), frames(0, true));
    // The second fragment is a continuation frame rather than another binary frame, and only it is
    // marked final.
    assertEquals(List.of("BinaryWebSocketFrame false 8192", "ContinuationWebSocketFrame true 8192"), frames(16384, false));
    assertThrows(IllegalArgumentException.class, () -> new NettyWebSocketFrame(new PingWebSocketFrame(), null));
  }

  /** Each frame is requested from onNext of the one before. */
  private static List<String> frames(int size, boolean isText) {
    return new FramedPublisher(new ByteArrayInputStream(new byte[size]), isText).limitRate(1).map(frame -> {
      String description = frame.getClass().getSimpleName() + " " + frame.isFinalFragment() + " " + frame.content().readableBytes();
      // The description is built before release because the frame's buffer is reference-counted
      // and its content is not readable after release.
      frame.release();
      return description;
    }).collectList().block();
  }
}
