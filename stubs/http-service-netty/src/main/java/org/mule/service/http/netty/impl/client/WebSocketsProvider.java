// Stand-in for the Netty base HTTP service's interface.
package org.mule.service.http.netty.impl.client;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

import reactor.netty.http.client.HttpClient;

public interface WebSocketsProvider {
  CompletableFuture<WebSocket> openWebSocket(HttpClient client, HttpRequest request, HttpRequestOptions options,
                                             String socketId, WebSocketCallback callback);
}
