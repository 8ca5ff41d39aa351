package com.garletia.service.http.impl.service.client.ws;

import com.garletia.service.http.impl.service.client.ws.reconnect.OutboundWebSocketReconnectionHandler;
import com.ning.http.client.providers.grizzly.websocket.GrizzlyWebSocketAdapter;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

// PLACEHOLDER so the module compiles; replaced by the real implementation.
public class OutboundWebSocket implements WebSocket {
  public OutboundWebSocket(String id, URI uri, WebSocketProtocol protocol, GrizzlyWebSocketAdapter socket,
                           OutboundWebSocketReconnectionHandler reconnectionHandler) {}
  public String getId() { throw new UnsupportedOperationException(); }
  public WebSocketType getType() { throw new UnsupportedOperationException(); }
  public WebSocketProtocol getProtocol() { throw new UnsupportedOperationException(); }
  public URI getUri() { throw new UnsupportedOperationException(); }
  public List<String> getGroups() { throw new UnsupportedOperationException(); }
  public void addGroup(String group) { throw new UnsupportedOperationException(); }
  public void removeGroup(String group) { throw new UnsupportedOperationException(); }
  public CompletableFuture<Void> send(InputStream content, MediaType mediaType) { throw new UnsupportedOperationException(); }
  public CompletableFuture<Void> sendFrame(byte[] frame) { throw new UnsupportedOperationException(); }
  public byte[] toTextFrame(String data, boolean last) { throw new UnsupportedOperationException(); }
  public byte[] toBinaryFrame(byte[] data, boolean last) { throw new UnsupportedOperationException(); }
  public CompletableFuture<Void> close(WebSocketCloseCode code, String reason) { throw new UnsupportedOperationException(); }
  public boolean isClosed() { throw new UnsupportedOperationException(); }
  public boolean isConnected() { throw new UnsupportedOperationException(); }
  public boolean supportsReconnection() { throw new UnsupportedOperationException(); }
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate policy, Scheduler scheduler) { throw new UnsupportedOperationException(); }
}
