// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.client;

import static io.netty.handler.codec.http.HttpHeaderNames.*;

import io.netty.buffer.Unpooled;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.dns.DnsNameResolverBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.Function;

import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.*;
import org.mule.runtime.http.api.ws.WebSocket;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.*;
import reactor.netty.resources.*;

public class NettyHttpClient implements org.mule.runtime.http.api.client.HttpClient {
  private final Builder config;
  private LoopResources loopResources;
  private ConnectionProvider connectionProvider;
  private volatile HttpClient client;

  private NettyHttpClient(Builder config) { this.config = config; }

  public static Builder builder() { return new Builder(); }

  @Override
  public synchronized void start() {
    HttpClientConfiguration configuration = config.configuration;
    String name = configuration.getName() != null ? configuration.getName() : "http-client";
    loopResources = LoopResources.create(name, LoopResources.DEFAULT_IO_WORKER_COUNT, true);
    connectionProvider = ConnectionProvider.create(name, 500);
    HttpClient reactorClient = HttpClient.create(connectionProvider).runOn(loopResources, false);
    if (config.dnsResolverGroupFactory != null) {
      reactorClient = reactorClient.resolver(
          config.dnsResolverGroupFactory.apply(new DnsNameResolverBuilder().datagramChannelType(NioDatagramChannel.class)));
    }
    client = reactorClient;
  }

  @Override
  public synchronized void stop() {
    if (client != null) {
      client = null;
      connectionProvider.dispose();
      loopResources.dispose();
    }
  }

  @Override
  public HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException {
    try {
      return sendAsync(request, options).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof ReadTimeoutException) {
        throw new TimeoutException("No response in time from " + request.getUri());
      }
      throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
    }
  }

  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    byte[] body;
    try {
      body = request.getEntity() == null ? new byte[0] : request.getEntity().getBytes();
    } catch (IOException e) {
      return CompletableFuture.failedFuture(e);
    }
    HttpClient reactorClient = client.followRedirect(options.isFollowsRedirect()).headers(headers -> {
      request.getHeaderNames().forEach(name -> headers.add(name, request.getHeaderValues(name)));
      if (body.length > 0) {
        headers.remove(TRANSFER_ENCODING).set(CONTENT_LENGTH, body.length);
      }
    });
    if (options.getResponseTimeout() > 0) {
      reactorClient = reactorClient.responseTimeout(Duration.ofMillis(options.getResponseTimeout()));
    }
    var sender = reactorClient.request(HttpMethod.valueOf(request.getMethod())).uri(request.getUri().toString());
    var receiver = body.length == 0 ? sender : sender.send(Mono.just(Unpooled.wrappedBuffer(body)));
    return receiver.responseSingle((response, content) -> content.asByteArray().defaultIfEmpty(new byte[0])
        .map(bytes -> toHttpResponse(response, bytes))).toFuture();
  }

  private static HttpResponse toHttpResponse(HttpClientResponse response, byte[] body) {
    HttpResponseBuilder builder = HttpResponse.builder().statusCode(response.status().code())
        .reasonPhrase(response.status().reasonPhrase()).entity(new ByteArrayHttpEntity(body));
    for (Map.Entry<String, String> header : response.responseHeaders()) {
      builder.addHeader(header.getKey(), header.getValue());
    }
    return builder.build();
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions options, String socketId,
                                                    WebSocketCallback callback) {
    if (config.webSocketsProvider == null) {
      throw new UnsupportedOperationException("WebSockets are not supported by this client");
    }
    return config.webSocketsProvider.openWebSocket(client, request, options, socketId, callback);
  }

  public static class Builder {
    private HttpClientConfiguration configuration;
    private Function<DnsNameResolverBuilder, AddressResolverGroup<?>> dnsResolverGroupFactory;
    private WebSocketsProvider webSocketsProvider;

    public Builder withConfiguration(HttpClientConfiguration configuration) {
      this.configuration = configuration;
      return this;
    }
    public Builder withDnsResolverGroupFactory(Function<DnsNameResolverBuilder, AddressResolverGroup<?>> factory) {
      this.dnsResolverGroupFactory = factory;
      return this;
    }
    public Builder withWebSocketsProvider(WebSocketsProvider webSocketsProvider) {
      this.webSocketsProvider = webSocketsProvider;
      return this;
    }
    public NettyHttpClient build() { return new NettyHttpClient(this); }
  }
}
