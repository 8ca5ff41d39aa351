package com.garletia.service.http.impl.netty.frame;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.service.http.netty.impl.streaming.BlockingBidirectionalStream;

/**
 * Adapts a text or binary {@link io.netty.handler.codec.http.websocketx.WebSocketFrame} into typed content, plus a sink
 * where the payload of later continuation frames can be written.
 */
public class NettyWebSocketFrame {

  private final TypedValue<InputStream> content;

  private final OutputStream sinkForContinuation;

  public NettyWebSocketFrame(WebSocketFrame webSocketFrame, WebSocketRequest originalRequest) throws IOException {
    if (webSocketFrame == null) {
      throw new IllegalArgumentException("Web socket frame can't be null");
    }

    byte[] contentBytes = getContentBytes(webSocketFrame);
    Pair<InputStream, OutputStream> streamEndpoints = createStreamEndpoints(contentBytes, webSocketFrame.isFinalFragment());

    MediaType defaultMediaType = getDefaultMediaType(webSocketFrame);

    content = new TypedValue<>(streamEndpoints.getFirst(),
                               DataType.builder().type(InputStream.class).mediaType(resolveMediaType(originalRequest, defaultMediaType)).build());
    sinkForContinuation = streamEndpoints.getSecond();
  }

  public TypedValue<InputStream> getContent() {
    return content;
  }

  public Optional<OutputStream> getSinkForContinuation() {
    return Optional.ofNullable(sinkForContinuation);
  }

  /**
   * @param contentBytes bytes gotten from the frame payload or other sources
   * @param isFinal whether the frame is the final fragment of the message
   * @return the input stream with the given bytes (final frame) or a stream which later can be completed with more frames
   */
  private static Pair<InputStream, OutputStream> createStreamEndpoints(byte[] contentBytes, boolean isFinal) throws IOException {
    // A final frame is the whole message, so no sink is returned and getSinkForContinuation is
    // empty.
    if (isFinal) {
      return new Pair<>(new ByteArrayInputStream(contentBytes), null);
    }

    BlockingBidirectionalStream bidirectionalStream = new BlockingBidirectionalStream();
    // The first fragment is written before the reader is returned, so its bytes are available
    // right away. Continuation frames add to it through the output stream.
    bidirectionalStream.write(contentBytes, 0, contentBytes.length);
    return new Pair<>(bidirectionalStream.getInputStream(), bidirectionalStream.getOutputStream());
  }

  private MediaType getDefaultMediaType(WebSocketFrame webSocketFrame) {
    if (webSocketFrame instanceof TextWebSocketFrame) {
      return MediaType.TEXT;
    } else if (webSocketFrame instanceof BinaryWebSocketFrame) {
      return MediaType.BINARY;
    }

    // Only text and binary frames can start a message; continuation frames and control frames are
    // rejected here.
    throw new IllegalArgumentException(String.format("Can't create an instance of '%s' from a '%s'", NettyWebSocketFrame.class, webSocketFrame.getClass()));
  }

  /**
   * Extract the bytes directly from the frame payload
   *
   * @param webSocketFrame given frame
   * @return the bytes directly from the frame payload
   */
  private static byte[] getContentBytes(WebSocketFrame webSocketFrame) {
    if (webSocketFrame instanceof TextWebSocketFrame || webSocketFrame instanceof BinaryWebSocketFrame) {
      return ByteBufUtil.getBytes(webSocketFrame.content());
    }

    throw new IllegalArgumentException(String.format("Can't create an instance of '%s' from a '%s'", NettyWebSocketFrame.class, webSocketFrame.getClass()));
  }

  private static MediaType resolveMediaType(WebSocketRequest originalRequest, MediaType defaultMediaType) {
    if (originalRequest == null) {
      return defaultMediaType;
    }

    MediaType resolved = originalRequest.getContentType();
    // The check is by identity, so only the ANY constant itself falls back to the type taken from
    // the frame.
    if (resolved == MediaType.ANY) {
      resolved = defaultMediaType;
    }

    return resolved;
  }
}
