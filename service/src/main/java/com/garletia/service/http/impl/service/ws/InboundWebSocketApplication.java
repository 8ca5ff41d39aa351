package com.garletia.service.http.impl.service.ws;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;

/**
 * The WebSocket handlers of one Grizzly server, by path. Registered with Grizzly's engine while the server runs, it takes
 * the upgrade requests received at the server's address on the path of a started handler, as {@link InboundWebSocket}s.
 */
public class InboundWebSocketApplication extends WebSocketApplication {

  private final ServerAddress serverAddress;
  private final Supplier<? extends Executor> executor;
  private final Map<String, WebSocketHandler> handlers = new ConcurrentHashMap<>();

  public InboundWebSocketApplication(ServerAddress serverAddress, Supplier<? extends Executor> executor) {
    this.serverAddress = serverAddress;
    this.executor = executor;
  }

  public WebSocketHandlerManager addHandler(WebSocketHandler handler) {
    handlers.put(handler.getPath(), handler);
    return new WebSocketHandlerManager() {

      @Override
      public void start() {
        handlers.put(handler.getPath(), handler);
      }

      @Override
      public void stop() {
        handlers.remove(handler.getPath(), handler);
      }

      @Override
      public void dispose() {
        stop();
      }
    };
  }

  @Override
  public boolean isApplicationRequest(HttpRequestPacket request) {
    InetSocketAddress local = (InetSocketAddress) request.getConnection().getLocalAddress();
    return local.getPort() == serverAddress.getPort()
        && (serverAddress.getIp().equals("0.0.0.0") || serverAddress.getIp().equals(local.getAddress().getHostAddress()))
        && handlers.containsKey(request.getRequestURI());
  }

  @Override
  public org.glassfish.grizzly.websockets.WebSocket createSocket(ProtocolHandler protocolHandler, HttpRequestPacket request,
                                                                 WebSocketListener... listeners) {
    SimpleWebSocket socket = new SimpleWebSocket(protocolHandler, listeners);
    new InboundWebSocket(socket, handlers.get(request.getRequestURI()), new GrizzlyWebSocketRequest(request),
                         executor.get());
    return socket;
  }
}
