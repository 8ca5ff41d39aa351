package com.garletia.service.http.impl.service.client.ws;

import com.ning.http.client.ws.WebSocket;
import com.ning.http.client.ws.WebSocketListener;

import org.mule.runtime.http.api.client.ws.WebSocketCallback;

// PLACEHOLDER so the module compiles; replaced by the real implementation.
public class OutboundWebSocketListener implements WebSocketListener {
  public OutboundWebSocketListener(String socketId, WebSocketCallback callback) {}
  public void setSocket(OutboundWebSocket socket) {}
  public void onOpen(WebSocket websocket) {}
  public void onClose(WebSocket websocket) {}
  public void onError(Throwable t) {}
}
