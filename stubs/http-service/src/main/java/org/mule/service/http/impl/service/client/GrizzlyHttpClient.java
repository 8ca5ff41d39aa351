// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.client;

import com.ning.http.client.*;
import com.ning.http.client.providers.grizzly.GrizzlyAsyncHttpProvider;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Set;
import java.util.concurrent.*;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.scheduler.*;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.*;
import org.mule.runtime.http.api.domain.message.response.*;

/** Redirects are followed here, not by AHC. */
public class GrizzlyHttpClient implements HttpClient {
  private static final Set<Integer> REDIRECTS = Set.of(301, 302, 303, 307, 308);

  private final HttpClientConfiguration config;
  protected AsyncHttpClient asyncHttpClient;

  public GrizzlyHttpClient(HttpClientConfiguration config, SchedulerService schedulerService,
                           SchedulerConfig schedulersConfig, FeatureFlaggingService featureFlaggingService) {
    // This stub keeps only the configuration and ignores the scheduler service, scheduler config
    // and feature flagging service, unlike the Mule HTTP service's Grizzly client, which uses the
    // scheduler service to create the threads it runs on when it starts.
    this.config = config;
  }

  @Override
  public void start() {
    // new Builder() starts from AHC's system-property defaults.
    AsyncHttpClientConfig.Builder builder = new AsyncHttpClientConfig.Builder().setFollowRedirect(false)
        .setMaxRequestRetry(0);
    // Apart from the fixed no-redirect and no-retry settings, the proxy is the only part of the
    // client configuration this stub applies to AHC; the Mule HTTP service's Grizzly client also
    // applies settings such as TLS, connection limits, persistent connections and idle timeouts
    // from the configuration.
    if (config.getProxyConfig() != null) {
      doConfigureProxy(builder, config.getProxyConfig());
    }
    AsyncHttpClientConfig ahcConfig = builder.build();
    asyncHttpClient = new AsyncHttpClient(new GrizzlyAsyncHttpProvider(ahcConfig), ahcConfig);
  }

  protected void doConfigureProxy(AsyncHttpClientConfig.Builder builder, ProxyConfig proxy) {
    builder.setProxyServer(new ProxyServer(proxy.getHost(), proxy.getPort()));
  }

  @Override
  public void stop() {
    asyncHttpClient.close();
  }

  public ProxyConfig getProxyConfig() {
    return config.getProxyConfig();
  }

  /** A new Request on every call, built from what createRequestBuilder returns. */
  protected Request createGrizzlyRequest(HttpRequest request, HttpRequestOptions options) throws IOException {
    return createRequestBuilder(request, options, builder -> {
      builder.setMethod(request.getMethod()).setUrl(request.getUri().toString());
      for (String name : request.getHeaderNames()) {
        request.getHeaderValues(name).forEach(value -> builder.addHeader(name, value));
      }
      byte[] body = request.getEntity().getBytes();
      if (body.length > 0) {
        builder.setBody(body);
      }
      builder.setRequestTimeout(options.getResponseTimeout()).setFollowRedirects(false);
    }).build();
  }

  protected RequestBuilder createRequestBuilder(HttpRequest request, HttpRequestOptions options,
                                                RequestConfigurer requestConfigurer)
      throws IOException {
    RequestBuilder builder = new RequestBuilder();
    requestConfigurer.configure(builder);
    return builder;
  }

  protected void onCompleteRedirect(HttpRequest redirectRequest) {}

  @Override
  public HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException {
    try {
      return doSendAsync(request, options).get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } catch (ExecutionException e) {
      Throwable cause = unwrap(e);
      if (cause instanceof TimeoutException te) {
        throw te;
      }
      throw cause instanceof IOException io ? io : new IOException(cause);
    }
  }

  /** Fails with the cause as AHC reports it (e.g. a ConnectException), not wrapped. */
  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    return doSendAsync(request, options);
  }

  // send must not go through an overridden sendAsync.
  private CompletableFuture<HttpResponse> doSendAsync(HttpRequest request, HttpRequestOptions options) {
    CompletableFuture<HttpResponse> future = new CompletableFuture<>();
    try {
      asyncHttpClient.executeRequest(createGrizzlyRequest(request, options), new AsyncCompletionHandler<Void>() {
        public Void onCompleted(Response response) {
          try {
            onResponse(request, options, response, future);
          } catch (Throwable t) {
            future.completeExceptionally(t);
          }
          return null;
        }

        public void onThrowable(Throwable t) {
          future.completeExceptionally(unwrap(t));
        }
      });
    } catch (Throwable t) {
      future.completeExceptionally(unwrap(t));
    }
    return future;
  }

  private void onResponse(HttpRequest request, HttpRequestOptions options, Response response,
                          CompletableFuture<HttpResponse> future)
      throws IOException {
    int status = response.getStatusCode();
    String location = response.getHeader("Location");
    if (options.isFollowsRedirect() && location != null && REDIRECTS.contains(status)) {
      boolean sameMethod = status == 307 || status == 308;
      HttpRequestBuilder builder = HttpRequest.builder().uri(request.getUri().resolve(location))
          .method(sameMethod ? request.getMethod() : "GET").entity(sameMethod ? request.getEntity() : null);
      for (String name : request.getHeaderNames()) {
        if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")) {
          request.getHeaderValues(name).forEach(value -> builder.addHeader(name, value));
        }
      }
      HttpRequest redirect = builder.build();
      sendAsync(redirect, options).whenComplete((result, error) -> {
        onCompleteRedirect(redirect);
        if (error != null) {
          future.completeExceptionally(unwrap(error));
        } else {
          future.complete(result);
        }
      });
      return;
    }
    HttpResponseBuilder builder = HttpResponse.builder().statusCode(status).reasonPhrase(response.getStatusText());
    response.getHeaders().forEach((name, values) -> values.forEach(value -> builder.addHeader(name, value)));
    future.complete(builder.entity(new ByteArrayHttpEntity(response.getResponseBodyAsBytes())).build());
  }

  private static Throwable unwrap(Throwable t) {
    while (t.getCause() != null && (t instanceof ExecutionException || t instanceof CompletionException
        || (t.getCause() instanceof ConnectException && !(t instanceof ConnectException)))) {
      t = t.getCause();
    }
    return t;
  }

  public interface RequestConfigurer {
    void configure(RequestBuilder builder) throws IOException;
  }
}
