/*
 * An immutable holder for a received WebSocket message: the socket it came on, its content stream
 * with its data type, and the upgrade request. The request may be null, and both shown callers
 * pass null for messages received on client sockets.
 */
package com.garletia.service.http.impl.service.client.ws;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketMessage;

/**
 * A message received through a {@link WebSocket}.
 */
public class DefaultWebSocketMessage implements WebSocketMessage {

  private final WebSocket socket;
  private final TypedValue<InputStream> content;
  private final WebSocketRequest request;

  public DefaultWebSocketMessage(WebSocket socket, TypedValue<InputStream> content, WebSocketRequest request) {
    this.socket = socket;
    this.content = content;
    this.request = request;
  }

  @Override
  public WebSocket getSocket() {
    return socket;
  }

  @Override
  public TypedValue<InputStream> getContent() {
    return content;
  }

  @Override
  public WebSocketRequest getRequest() {
    return request;
  }
}
