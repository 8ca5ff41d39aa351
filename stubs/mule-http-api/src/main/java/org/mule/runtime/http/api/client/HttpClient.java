// Stand-in for the host runtime's API (org.mule.runtime.http.api.client).
package org.mule.runtime.http.api.client;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.ws.WebSocket;

public interface HttpClient {
  void start();
  void stop();
  HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException;
  CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options);
  default CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                     WebSocketCallback callback) {
    throw new UnsupportedOperationException("WebSockets are not supported by this client");
  }
}
