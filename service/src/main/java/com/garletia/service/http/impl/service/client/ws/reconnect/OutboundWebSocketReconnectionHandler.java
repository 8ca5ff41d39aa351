package com.garletia.service.http.impl.service.client.ws.reconnect;

import com.garletia.service.http.impl.service.client.ws.OutboundWebSocket;
import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * Handles reconnection for outbound web sockets
 */
public class OutboundWebSocketReconnectionHandler {

  private final HttpClient httpClient;
  private final HttpRequest request;
  private final HttpRequestOptions requestOptions;
  private final String socketId;
  private final WebSocketCallback callback;

  /**
   * Creates a new handler
   *
   * @param httpClient     the client which created the web socket
   * @param request        the initial HTTP request of the socket
   * @param requestOptions the {@link HttpRequestOptions} used on the first connection
   * @param socketId       the id of the web socket
   * @param callback       the {@link WebSocketCallback} which receives the web socket events
   */
  public OutboundWebSocketReconnectionHandler(HttpClient httpClient, HttpRequest request, HttpRequestOptions requestOptions,
                                              String socketId, WebSocketCallback callback) {
    this.httpClient = httpClient;
    this.request = request;
    this.requestOptions = requestOptions;
    this.socketId = socketId;
    this.callback = callback;
  }

  /**
   * Retries opening a new socket with the same request, options, id and callback as the first
   * connection, so the callback keeps receiving events for the replacement socket. A failure is
   * retried only while the original socket has not been closed. The two no-op consumers ignore the
   * policy's success and failure notifications, and errors are mapped against the original socket.
   */
  public CompletableFuture<WebSocket> reconnect(OutboundWebSocket webSocket, RetryPolicyTemplate retryPolicyTemplate,
                                                Scheduler scheduler) {
    return retryPolicyTemplate.applyPolicy(
                                           () -> httpClient.openWebSocket(request, requestOptions, socketId, callback),
                                           t -> !webSocket.isClosed(),
                                           t -> {
                                           },
                                           t -> {
                                           },
                                           t -> WebSocketUtils.mapWsException(t, webSocket),
                                           scheduler);
  }
}
