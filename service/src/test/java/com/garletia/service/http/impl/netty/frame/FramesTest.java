package com.garletia.service.http.impl.netty.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FramesTest {

  @Test
  void framingRules() throws IOException {
    assertEquals(List.of("TextWebSocketFrame true 0"), frames(0, true));
    assertEquals(List.of("BinaryWebSocketFrame false 8192", "ContinuationWebSocketFrame true 8192"), frames(16384, false));
    assertThrows(IllegalArgumentException.class, () -> new NettyWebSocketFrame(new PingWebSocketFrame(), null));
  }

  private static List<String> frames(int size, boolean isText) throws IOException {
    List<String> frames = new ArrayList<>();
    new InputStreamFramer(new ByteArrayInputStream(new byte[size]), new InputStreamFramer.WebSocketFrameCallback() {

      @Override
      public void onWebSocketFrame(WebSocketFrame frame) {
        frames.add(frame.getClass().getSimpleName() + " " + frame.isFinalFragment() + " " + frame.content().readableBytes());
        frame.release();
      }

      @Override
      public void onStreamConsumed() {}
    }, isText).requestAllFrames();
    return frames;
  }
}
