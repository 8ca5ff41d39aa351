package com.garletia.service.http.impl.service.ws;

import com.garletia.service.http.impl.netty.EEWebSocketsHandlersRegistry;

import java.net.InetSocketAddress;
import java.util.function.Supplier;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.ClosingFrame;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.HandshakeException;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.runtime.http.api.server.ws.WebSocketConnectionRejectedException;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;
import org.mule.service.http.netty.impl.server.util.DefaultRequestMatcherRegistry;

/**
 * The WebSocket handlers of one Grizzly server. Registered with Grizzly's engine while the server runs, it takes the
 * upgrade requests received at the server's address that an enabled handler matches, as {@link InboundWebSocket}s; a
 * connection the handler rejects is not upgraded.
 */
public class InboundWebSocketApplication extends WebSocketApplication {

  private final ServerAddress serverAddress;
  private final Supplier<Scheduler> scheduler;
  /**
   * Shared by every handler added, so find sees all of them.
   */
  private final RequestMatcherRegistry<WebSocketHandler> handlers = new DefaultRequestMatcherRegistry<>();

  public InboundWebSocketApplication(ServerAddress serverAddress, Supplier<Scheduler> scheduler) {
    this.serverAddress = serverAddress;
    this.scheduler = scheduler;
  }

  public WebSocketHandlerManager addHandler(WebSocketHandler handler) {
    return new EEWebSocketsHandlersRegistry(handlers).addWebSocketHandler(handler);
  }

  @Override
  public boolean isApplicationRequest(HttpRequestPacket request) {
    InetSocketAddress local = (InetSocketAddress) request.getConnection().getLocalAddress();
    return local.getPort() == serverAddress.getPort()
        && (serverAddress.getIp().equals("0.0.0.0") || serverAddress.getIp().equals(local.getAddress().getHostAddress()))
        && find(request) != null;
  }

  @Override
  public org.glassfish.grizzly.websockets.WebSocket createSocket(ProtocolHandler protocolHandler, HttpRequestPacket request,
                                                                 WebSocketListener... listeners) {
    SimpleWebSocket socket = new SimpleWebSocket(protocolHandler, listeners) {

      // The first close frame the socket is told of; later onClose calls pass this same frame on.
      private DataFrame peerFrame;

      // Answering the peer's close may drop the connection and close again before the listeners hear the peer's frame.
      @Override
      public void onClose(DataFrame frame) {
        if (peerFrame == null) {
          peerFrame = frame;
        }
        super.onClose(peerFrame);
      }

      // Grizzly closes a socket whose connection is dropped before a close frame arrives.
      @Override
      public void close(int code, String reason) {
        if (peerFrame == null) {
          // This frame reaches the listeners' onClose, so InboundWebSocket's cast to ClosingFrame
          // holds and its handler hears END_POINT_GOING_DOWN.
          peerFrame = new ClosingFrame(END_POINT_GOING_DOWN, "Close detected on connection");
        }
        super.close(code, reason);
      }
    };
    WebSocketHandler handler = find(request);
    GrizzlyWebSocketRequest webSocketRequest = new GrizzlyWebSocketRequest(request);
    try {
      // The InboundWebSocket, with its listener and any idle check, exists before the connection
      // handler can reject it.
      handler.getConnectionHandler()
          .onConnect(new InboundWebSocket(socket, handler, webSocketRequest, scheduler.get()), webSocketRequest);
    } catch (WebSocketConnectionRejectedException e) {
      // A rejection fails the handshake with status 403, so no socket is returned.
      throw new HandshakeException(403, e.getMessage());
    }
    return socket;
  }

  private WebSocketHandler find(HttpRequestPacket request) {
    return handlers.find(HttpRequest.builder().method(request.getMethod().getMethodString())
        .uri("ws://" + serverAddress + request.getRequestURI()).build());
  }
}
