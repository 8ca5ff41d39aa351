/*
 * A server for one address on a shared TCP transport. start takes a new scheduler, binds the
 * address, adds a WebSocket filter for the address and registers the WebSocket application, in
 * that order. stop undoes these steps in reverse and then stops the scheduler. Request handlers
 * are kept in the shared listener registry under this server, while WebSocket handlers are kept in
 * its InboundWebSocketApplication. dispose only removes this server's request handlers from the
 * registry.
 */
package com.garletia.service.http.impl.service.server;

import com.garletia.service.http.impl.service.ws.InboundWebSocketApplication;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Supplier;

import org.glassfish.grizzly.nio.transport.TCPNIOServerConnection;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.ssl.SSLFilter;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.grizzly.websockets.WebSocketFilter;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.MethodRequestMatcher;
import org.mule.runtime.http.api.server.PathAndMethodRequestMatcher;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.service.http.impl.service.server.HttpListenerRegistry;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyAddressDelegateFilter;

/**
 * A server bound on the transport that all servers share. Its requests go to the handlers registered for it in the
 * listener registry, run by the scheduler it gets on start; while it runs, a {@link WebSocketFilter} for its address
 * upgrades the requests that its {@link InboundWebSocketApplication} takes.
 */
public class EEGrizzlyHttpServer implements HttpServer {

  private final ServerAddress serverAddress;
  private final TCPNIOTransport transport;
  private final HttpListenerRegistry registry;
  private final Supplier<Scheduler> schedulerSupplier;
  private final Runnable onStop;
  private final GrizzlyAddressDelegateFilter<WebSocketFilter> webSocketFilter;
  private final InboundWebSocketApplication webSocketApplication;
  private TCPNIOServerConnection serverConnection;
  private Scheduler scheduler;
  private volatile boolean stopping;
  /**
   * The server counts as stopped until start completes, so isStopped is true for a server that has
   * never started.
   */
  private volatile boolean stopped = true;

  public EEGrizzlyHttpServer(ServerAddress serverAddress, TCPNIOTransport transport, HttpListenerRegistry registry,
                             Supplier<Scheduler> schedulerSupplier, Runnable onStop,
                             GrizzlyAddressDelegateFilter<SSLFilter> sslFilterDelegate,
                             GrizzlyAddressDelegateFilter<WebSocketFilter> webSocketFilter, Supplier<Long> shutdownTimeout) {
    this.serverAddress = serverAddress;
    this.transport = transport;
    this.registry = registry;
    this.schedulerSupplier = schedulerSupplier;
    this.onStop = onStop;
    this.webSocketFilter = webSocketFilter;
    // The lambda reads the field when it is called, so the application sees the scheduler from the
    // latest start.
    this.webSocketApplication = new InboundWebSocketApplication(serverAddress, () -> scheduler);
  }

  @Override
  public synchronized void start() throws IOException {
    // A new scheduler is taken from the supplier on each start.
    scheduler = schedulerSupplier.get();
    // The bind throws an IOException if the address cannot be bound, and start then ends before
    // the filter, the application or the flag are touched.
    serverConnection = transport.bind(serverAddress.getIp(), serverAddress.getPort());
    webSocketFilter.addFilterForAddress(serverAddress, new WebSocketFilter());
    WebSocketEngine.getEngine().register(webSocketApplication);
    stopped = false;
  }

  /**
   * Frees the port; the address's executor is removed and the scheduler stopped.
   */
  @Override
  public synchronized void stop() {
    // Volatile, so other threads see the server as stopping while the steps below run.
    stopping = true;
    try {
      WebSocketEngine.getEngine().unregister(webSocketApplication);
      webSocketFilter.removeFilterForAddress(serverAddress);
      transport.unbind(serverConnection);
      // The stop callback runs after the port is freed and before the scheduler is stopped.
      onStop.run();
      scheduler.stop();
    } finally {
      stopping = false;
      stopped = true;
    }
  }

  @Override
  public void dispose() {
    // The transport and scheduler are left as they are; only the registry's request handlers for
    // this server are removed.
    registry.removeHandlersFor(this);
  }

  @Override
  public ServerAddress getServerAddress() {
    return serverAddress;
  }

  @Override
  public boolean isStopping() {
    return stopping;
  }

  @Override
  public boolean isStopped() {
    return stopped;
  }

  @Override
  public RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler requestHandler) {
    MethodRequestMatcher.Builder methodMatcher = MethodRequestMatcher.builder();
    // The matcher accepts only the methods in the given collection.
    methods.forEach(methodMatcher::add);
    return registry.addRequestHandler(this, requestHandler, PathAndMethodRequestMatcher.builder().path(path)
        .methodRequestMatcher(methodMatcher.build()).build());
  }

  @Override
  public RequestHandlerManager addRequestHandler(String path, RequestHandler requestHandler) {
    // With no method matcher, the handler takes any method on the path.
    return registry.addRequestHandler(this, requestHandler, PathAndMethodRequestMatcher.builder().path(path).build());
  }

  @Override
  public WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler) {
    // The handler goes to the WebSocket application, which the filter for this address consults
    // while the server runs.
    return webSocketApplication.addHandler(handler);
  }
}
