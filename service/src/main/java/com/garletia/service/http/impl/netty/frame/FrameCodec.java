/*
 * Converts between raw bytes and Netty WebSocket frames by pushing data through two in-memory
 * embedded channels, one holding a decoder and one an encoder. Each instance keeps its channels
 * for its whole life, so bytes of an incomplete frame stay buffered in the decoder between decode
 * calls.
 */
package com.garletia.service.http.impl.netty.frame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.WebSocket08FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocket08FrameEncoder;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.ByteArrayOutputStream;

public class FrameCodec {

  /**
   * Payload cap of 1 MiB passed to the decoder; longer frames fail to decode.
   */
  private static final int MAX_FRAME_PAYLOAD_LENGTH = 1024 * 1024;

  private final EmbeddedChannel decoderChannel = createDecoderChannel();
  private final EmbeddedChannel encoderChannel = createEncoderChannel();

  public WebSocketFrame decode(byte[] encodedRepresentation) {
    ByteBuf byteBuf = ByteBufAllocator.DEFAULT.buffer(encodedRepresentation.length).writeBytes(encodedRepresentation);

    decoderChannel.writeOneInbound(byteBuf);
    decoderChannel.flushInbound();
    // Returns null when the bytes so far hold no complete frame.
    return decoderChannel.readInbound();
  }

  public byte[] encode(WebSocketFrame frame) {
    encoderChannel.writeOneOutbound(frame);
    encoderChannel.flush();

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    boolean readMore = true;
    // The encoder may emit header and payload as separate buffers, so drain until readOutbound
    // gives null.
    while (readMore) {
      ByteBuf byteBuf = encoderChannel.readOutbound();
      if (byteBuf != null) {
        byteArrayOutputStream.writeBytes(ByteBufUtil.getBytes(byteBuf));
        // getBytes copies, so the buffer is released here.
        byteBuf.release();
      } else {
        readMore = false;
      }
    }

    return byteArrayOutputStream.toByteArray();
  }

  private static EmbeddedChannel createEncoderChannel() {
    // false means frames are written unmasked.
    return new EmbeddedChannel(new WebSocket08FrameEncoder(false));
  }

  private static EmbeddedChannel createDecoderChannel() {
    // Expects unmasked frames, allows no extensions, and rejects mask mismatches.
    return new EmbeddedChannel(new WebSocket08FrameDecoder(false, false, MAX_FRAME_PAYLOAD_LENGTH, false));
  }
}
