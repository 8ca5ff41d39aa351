package com.garletia.service.http.impl.service.server;

import java.io.IOException;
import java.util.Collection;

import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.service.http.impl.service.server.ServerIdentifier;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyServerManager;

// PLACEHOLDER so the module compiles; replaced by the real implementation.
public class ManagedGrizzlyHttpServer implements HttpServer {
  public ManagedGrizzlyHttpServer(GrizzlyServerManager manager, HttpServer server, ServerIdentifier identifier) {}
  public void start() throws IOException { throw new UnsupportedOperationException(); }
  public void stop() { throw new UnsupportedOperationException(); }
  public void dispose() { throw new UnsupportedOperationException(); }
  public ServerAddress getServerAddress() { throw new UnsupportedOperationException(); }
  public boolean isStopping() { throw new UnsupportedOperationException(); }
  public boolean isStopped() { throw new UnsupportedOperationException(); }
  public RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler handler) { throw new UnsupportedOperationException(); }
  public RequestHandlerManager addRequestHandler(String path, RequestHandler handler) { throw new UnsupportedOperationException(); }
}
