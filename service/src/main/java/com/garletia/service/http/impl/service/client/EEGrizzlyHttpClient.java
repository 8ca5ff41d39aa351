/*
 * Extends the Grizzly client so that a request failing with a socket-level error is tried again
 * while the request's builder reports more resolved addresses. Each in-flight request is mapped to
 * one name-resolving builder; createRequestBuilder fills the map on the first attempt, every retry
 * reuses the entry, and send, sendAsync and openWebSocket remove it when they finish. A builder
 * must therefore exist for a request before hasMoreAddressesToRetry is asked about it. Proxy
 * handling is moved from the client configuration into the builder chosen per request.
 */
package com.garletia.service.http.impl.service.client;

import com.garletia.service.http.impl.service.HostNameResolver;
import com.garletia.service.http.impl.service.client.builder.DirectNameResolvingRequestBuilder;
import com.garletia.service.http.impl.service.client.builder.NameResolvingRequestBuilder;
import com.garletia.service.http.impl.service.client.builder.NoNameResolvingRequestHandler;
import com.garletia.service.http.impl.service.client.builder.ProxyNameResolvingRequestBuilder;
import com.garletia.service.http.impl.service.client.ws.OutboundWebSocket;
import com.garletia.service.http.impl.service.client.ws.OutboundWebSocketListener;
import com.garletia.service.http.impl.service.client.ws.reconnect.OutboundWebSocketReconnectionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.AsyncHttpClientConfigDefaults;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.providers.grizzly.websocket.GrizzlyWebSocketAdapter;
import com.ning.http.client.ws.BadStatusCodeException;
import com.ning.http.client.ws.WebSocketUpgradeHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.exception.InvalidStatusCodeException;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.service.http.impl.service.client.GrizzlyHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise-enhanced HTTP client.
 * 
 * <p>
 * Includes the following features:
 * <ul>
 * <li>Using custom AHC provider - Allows retrying with the next resolved address when the previous one failed</li>
 * <li>Supporting AsyncHttpClient properties for configuring proxies</li>
 * </ul>
 *
 * @see com.garletia.service.http.impl.service.client.builder.DirectNameResolvingRequestBuilder
 * @see com.garletia.service.http.impl.service.client.builder.ProxyNameResolvingRequestBuilder
 * @see com.garletia.service.http.impl.service.client.builder.NoNameResolvingRequestHandler
 */

public class EEGrizzlyHttpClient extends GrizzlyHttpClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(EEGrizzlyHttpClient.class);
  /**
   * Static and non-final so that refreshSystemProperties can re-read the default; the value only
   * affects builders created afterwards.
   */
  private static boolean AHC_PROXY_PROPERTIES = AsyncHttpClientConfigDefaults.defaultUseProxyProperties();

  private final HostNameResolver hostNameResolver;
  /**
   * Keyed by the request object itself, so repeated attempts with the same request find the same
   * builder, which holds the address state the retries depend on.
   */
  private final Map<HttpRequest, NameResolvingRequestBuilder> requestBuilders;

  public EEGrizzlyHttpClient(HttpClientConfiguration config, SchedulerService schedulerService,
                             SchedulerConfig schedulersConfig, HostNameResolver hostNameResolver,
                             FeatureFlaggingService featureFlaggingService) {
    super(config, schedulerService, schedulersConfig, featureFlaggingService);

    this.hostNameResolver = hostNameResolver;
    this.requestBuilders = new ConcurrentHashMap<>();
  }

  /**
   * The proxy is not configured at the client level; this is deferred to the request builder.
   */
  @Override
  protected void doConfigureProxy(AsyncHttpClientConfig.Builder builder, ProxyConfig proxyConfig) {
    // Do nothing ... the proxy will be defined in the request builder.
  }

  @Override
  protected RequestBuilder createRequestBuilder(HttpRequest request, HttpRequestOptions options,
                                                RequestConfigurer requestConfigurer)
      throws IOException {
    // This class shares the builder across different retries to the same request. This is just a retry mechanism, we are not
    // sharing builders
    // across different requests
    if (!requestBuilders.containsKey(request)) {
      // Only the first attempt builds and configures a builder; later attempts for the same
      // request get the stored one, so any state it keeps between attempts carries over.
      NameResolvingRequestBuilder requestBuilder = doCreateRequestBuilder(request, options);
      requestConfigurer.configure(requestBuilder);
      requestBuilders.put(request, requestBuilder);
    }
    return requestBuilders.get(request);
  }

  @Override
  protected void onCompleteRedirect(HttpRequest redirectRequest) {
    // Drops the builder kept for a redirect request once the redirect is done, so the map does not
    // keep it; a null request is ignored.
    if (redirectRequest != null) {
      requestBuilders.remove(redirectRequest);
    }
  }

  /**
   * A client-level proxy takes precedence: when one is set, the request's own proxy config is used
   * if present, otherwise the client's. Without a client proxy, the AHC proxy-properties flag
   * selects the builder that does not resolve names; otherwise addresses are resolved directly.
   */
  private NameResolvingRequestBuilder doCreateRequestBuilder(HttpRequest request, HttpRequestOptions options) {
    if (getProxyConfig() != null) {
      return new ProxyNameResolvingRequestBuilder(request, hostNameResolver,
                                                  options.getProxyConfig().orElse(getProxyConfig()));
    }

    if (AHC_PROXY_PROPERTIES) {
      return new NoNameResolvingRequestHandler(request, hostNameResolver);
    }

    return new DirectNameResolvingRequestBuilder(request, hostNameResolver);
  }

  /**
   * Retries the request with the next resolved address while a {@link SocketException} is thrown.
   */
  @Override
  public HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException {
    try {
      return super.send(request, options);
    } catch (SocketException e) {
      SocketException lastRetriableException = e;

      // Each new attempt goes back through createRequestBuilder and reuses the cached builder, so
      // the loop ends once that builder reports no further addresses; a non-socket exception
      // escapes at once.
      while (hasMoreAddressesToRetry(request)) {
        try {
          logAddressRetrying(request, e);
          return super.send(request, options);
        } catch (SocketException se) {
          lastRetriableException = se;
        }
      }

      logAddressesDepleted(request);
      throw lastRetriableException;
    } finally {
      // Runs on success, on final failure and on any other exception, so the builder never
      // outlives a synchronous call.
      requestBuilders.remove(request);
    }
  }

  /**
   * Adds retriables address support to the base <code>sendAsync</code>
   * 
   * @return the future response
   */
  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    CompletableFuture<HttpResponse> future = new CompletableFuture<>();

    // A response means success and an exception means failure; only a SocketException with
    // addresses left leads to another attempt, and every other outcome removes the builder before
    // completing the future.
    super.sendAsync(request, options).whenComplete((response, exception) -> {
      if (response != null) {
        requestBuilders.remove(request);
        future.complete(response);
      } else {
        if (exception instanceof SocketException) {
          if (hasMoreAddressesToRetry(request)) {
            logAddressRetrying(request, exception);
            // The nested call completes this outer future and removes the builder itself when it
            // reaches a final outcome, so this branch does not remove it.
            sendAsync(request, options).whenComplete((recResponse, recException) -> {
              if (recResponse != null) {
                future.complete(recResponse);
              } else {
                future.completeExceptionally(recException);
              }
            });
          } else {
            logAddressesDepleted(request);
            requestBuilders.remove(request);
            future.completeExceptionally(exception);
          }
        } else {
          requestBuilders.remove(request);
          future.completeExceptionally(exception);
        }
      }
    });
    return future;
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                    WebSocketCallback callback) {
    CompletableFuture<WebSocket> future = new CompletableFuture<WebSocket>();

    try {
      // Builds the request through the base class; any failure while preparing or starting the
      // upgrade lands in the outer catch.
      Request effectiveRequest = createGrizzlyRequest(request, requestOptions);
      OutboundWebSocketListener socketListener = new OutboundWebSocketListener(socketId, callback);
      AsyncHttpClient.BoundRequestBuilder reqBuilder = asyncHttpClient.prepareRequest(effectiveRequest);

      WebSocketUpgradeHandler upgradeHandler = new WebSocketUpgradeHandler.Builder().addWebSocketListener(socketListener)
          .build();
      ListenableFuture<com.ning.http.client.ws.WebSocket> listenable = reqBuilder.execute(upgradeHandler);

      // Runnable::run makes the listener run on the thread that completes the upgrade future, or
      // right away if it has already completed.
      listenable.addListener(() -> {
        try {
          com.ning.http.client.ws.WebSocket ws = listenable.get();
          OutboundWebSocketReconnectionHandler reconnectionHandler =
              new OutboundWebSocketReconnectionHandler(this, request, requestOptions, socketId, callback);
          OutboundWebSocket socket =
              new OutboundWebSocket(socketId, request.getUri(),
                                    WebSocketProtocol.forScheme(request.getUri().getScheme()),
                                    (GrizzlyWebSocketAdapter) ws, reconnectionHandler);
          socketListener.setSocket(socket);
          requestBuilders.remove(request);
          future.complete(socket);
        } catch (Throwable t) {
          // listenable.get() wraps failures in ExecutionException, so the connection error is
          // found as its cause; only a ConnectException leads to a retry against the next address.
          if (t.getCause() instanceof ConnectException) {
            if (hasMoreAddressesToRetry(request)) {
              openWebSocket(request, requestOptions, socketId, callback).whenComplete((recResponse, recException) -> {
                if (recResponse != null) {
                  future.complete(recResponse);
                } else {
                  future.completeExceptionally(recException);
                }
              });
            } else {
              requestBuilders.remove(request);
              future.completeExceptionally(mapException(t));
            }
          } else {
            requestBuilders.remove(request);
            future.completeExceptionally(mapException(t));
          }
        }
      }, Runnable::run);
    } catch (Exception e) {
      requestBuilders.remove(request);
      future.completeExceptionally(mapException(e));
    }
    return future;
  }

  /**
   * For example, an ExecutionException wrapping a BadStatusCodeException with status 404 becomes
   * an InvalidStatusCodeException carrying 404; any other exception is returned unchanged after
   * unwrapping.
   */
  private Throwable mapException(Throwable t) {
    // unwrap the exception from the future
    if (t instanceof ExecutionException) {
      t = t.getCause();
    }
    if (t instanceof BadStatusCodeException) {
      t = new InvalidStatusCodeException(((BadStatusCodeException) t).getStatus());
    }
    return t;
  }

  protected void logAddressRetrying(final HttpRequest request, Throwable e) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Retrying request to '{}' because of {} ({})", request.getUri(), e.getClass().getName(), e.getMessage());
    }
  }

  protected void logAddressesDepleted(final HttpRequest request) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Available addresses depleted for request to '{}'. Throwing Exception...", request.getUri());
    }
  }

  protected boolean hasMoreAddressesToRetry(final HttpRequest request) {
    // Looks up the builder stored for this request by createRequestBuilder, so it is only called
    // while that entry is still in the map.
    return requestBuilders.get(request).hasNextResolvedAddresses();
  }

  public static void refreshSystemProperties() {
    // Re-reads the AHC proxy-properties default; only builders created after this call see the new
    // value.
    AHC_PROXY_PROPERTIES = AsyncHttpClientConfigDefaults.defaultUseProxyProperties();
  }

  public int getRequestBuildersSize() {
    return requestBuilders.size();
  }
}
