/*
 * Turns the text, binary and close events of an async-http-client socket into calls on a
 * WebSocketCallback. Text is encoded as UTF-8 bytes typed TEXT, binary is kept as is and typed
 * BINARY, and each message is handed over as a ByteArrayInputStream. The socket reference is
 * volatile and is set by setSocket, which also reports the connection. Any event that arrives
 * before setSocket reaches the callback with a null socket. Opening, a close without a code and
 * errors do not reach the callback, and errors are only logged at debug level.
 */
package com.garletia.service.http.impl.service.client.ws;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.ning.http.client.ws.WebSocket;
import com.ning.http.client.ws.WebSocketByteListener;
import com.ning.http.client.ws.WebSocketCloseCodeReasonListener;
import com.ning.http.client.ws.WebSocketTextListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the events of an async-http-client socket to the {@link WebSocketCallback} of the {@link OutboundWebSocket}
 * wrapping it. The listener exists before that socket, so the callback learns of the connection on
 * {@link #setSocket(OutboundWebSocket)}.
 */
public class OutboundWebSocketListener
    implements WebSocketTextListener, WebSocketByteListener, WebSocketCloseCodeReasonListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(OutboundWebSocketListener.class);

  private final String socketId;
  private final WebSocketCallback callback;
  private volatile OutboundWebSocket socket;

  public OutboundWebSocketListener(String socketId, WebSocketCallback callback) {
    this.socketId = socketId;
    this.callback = callback;
  }

  /**
   * Setting the socket first means onConnect and later events carry the same non-null socket.
   */
  public void setSocket(OutboundWebSocket socket) {
    this.socket = socket;
    callback.onConnect(socket);
  }

  @Override
  public void onMessage(String message) {
    // For example, "hé" becomes three bytes, since é takes two in UTF-8.
    onMessage(message.getBytes(UTF_8), MediaType.TEXT);
  }

  @Override
  public void onMessage(byte[] message) {
    onMessage(message, MediaType.BINARY);
  }

  private void onMessage(byte[] message, MediaType mediaType) {
    DataType dataType = DataType.builder().type(InputStream.class).mediaType(mediaType).build();
    callback.onMessage(new DefaultWebSocketMessage(socket, new TypedValue<>(new ByteArrayInputStream(message), dataType),
                                                   null));
  }

  @Override
  public void onClose(WebSocket websocket, int code, String reason) {
    // The numeric close code is mapped with fromProtocolCode before it reaches the callback.
    callback.onClose(socket, WebSocketCloseCode.fromProtocolCode(code), reason);
  }

  @Override
  public void onOpen(WebSocket websocket) {}

  @Override
  public void onClose(WebSocket websocket) {}

  @Override
  public void onError(Throwable t) {
    // Errors are only logged and never reach the callback.
    LOGGER.debug("Error on WebSocket '{}'", socketId, t);
  }
}
