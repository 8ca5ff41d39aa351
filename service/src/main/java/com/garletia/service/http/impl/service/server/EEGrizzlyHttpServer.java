package com.garletia.service.http.impl.service.server;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Supplier;

import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.ssl.SSLFilter;
import org.glassfish.grizzly.websockets.WebSocketFilter;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.service.http.impl.service.server.HttpListenerRegistry;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyAddressDelegateFilter;

// PLACEHOLDER so the module compiles; replaced by the real implementation.
public class EEGrizzlyHttpServer implements HttpServer {
  public EEGrizzlyHttpServer(ServerAddress serverAddress, TCPNIOTransport transport, HttpListenerRegistry registry,
                             Supplier<Scheduler> schedulerSupplier, Runnable onStop,
                             GrizzlyAddressDelegateFilter<SSLFilter> sslFilterDelegate,
                             GrizzlyAddressDelegateFilter<WebSocketFilter> webSocketFilter, Supplier<Long> shutdownTimeout) {}
  public void start() throws IOException { throw new UnsupportedOperationException(); }
  public void stop() { throw new UnsupportedOperationException(); }
  public void dispose() { throw new UnsupportedOperationException(); }
  public ServerAddress getServerAddress() { throw new UnsupportedOperationException(); }
  public boolean isStopping() { throw new UnsupportedOperationException(); }
  public boolean isStopped() { throw new UnsupportedOperationException(); }
  public RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler handler) { throw new UnsupportedOperationException(); }
  public RequestHandlerManager addRequestHandler(String path, RequestHandler handler) { throw new UnsupportedOperationException(); }
}
