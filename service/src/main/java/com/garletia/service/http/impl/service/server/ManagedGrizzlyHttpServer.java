/*
 * Wraps a server for its manager and forwards every call to it unchanged, except dispose, which
 * also removes the server from the manager under its identifier. Stopping does not remove it, so a
 * stopped server stays known to the manager until it is disposed.
 */
package com.garletia.service.http.impl.service.server;

import java.io.IOException;
import java.util.Collection;

import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.RequestHandlerManager;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.service.http.impl.service.server.ServerIdentifier;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyServerManager;

/**
 * The server handed out by the manager: it delegates to the server it wraps, and disposing it removes it from the
 * manager.
 */
public class ManagedGrizzlyHttpServer implements HttpServer {

  private final GrizzlyServerManager manager;
  private final HttpServer server;
  /**
   * The key under which the manager holds this server, used only when the server is removed on
   * dispose.
   */
  private final ServerIdentifier identifier;

  public ManagedGrizzlyHttpServer(GrizzlyServerManager manager, HttpServer server, ServerIdentifier identifier) {
    this.manager = manager;
    this.server = server;
    this.identifier = identifier;
  }

  @Override
  public void start() throws IOException {
    server.start();
  }

  @Override
  public void stop() {
    server.stop();
  }

  @Override
  public void dispose() {
    // The wrapped server drops its handlers first, and only then does the manager forget the
    // server.
    server.dispose();
    manager.removeServer(identifier);
  }

  @Override
  public ServerAddress getServerAddress() {
    return server.getServerAddress();
  }

  @Override
  public boolean isStopping() {
    return server.isStopping();
  }

  @Override
  public boolean isStopped() {
    return server.isStopped();
  }

  @Override
  public RequestHandlerManager addRequestHandler(Collection<String> methods, String path, RequestHandler requestHandler) {
    return server.addRequestHandler(methods, path, requestHandler);
  }

  @Override
  public RequestHandlerManager addRequestHandler(String path, RequestHandler requestHandler) {
    return server.addRequestHandler(path, requestHandler);
  }

  @Override
  public WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler) {
    return server.addWebSocketHandler(handler);
  }
}
