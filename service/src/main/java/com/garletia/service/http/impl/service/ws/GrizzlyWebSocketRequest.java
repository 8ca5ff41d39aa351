/*
 * Reads everything a web socket request needs from a Grizzly HTTP request packet inside the
 * constructor: all headers into a name-to-values map, the path, a ws URI rebuilt from the Host
 * header, path and query, and the connection's local and peer addresses. The getters only return
 * these stored values, and each connection view is a lambda over a stored address.
 */
package com.garletia.service.http.impl.service.ws;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.domain.message.BaseHttpMessage;
import org.mule.runtime.http.api.domain.request.ClientConnection;
import org.mule.runtime.http.api.domain.request.ServerConnection;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

/**
 * The upgrade request of an {@link InboundWebSocket}, copied from Grizzly's packet, which is recycled after the upgrade.
 */
public class GrizzlyWebSocketRequest extends BaseHttpMessage implements WebSocketRequest {

  private final String path;
  private final URI requestUri;
  private final InetSocketAddress localAddress;
  private final InetSocketAddress remoteAddress;

  public GrizzlyWebSocketRequest(HttpRequestPacket request) {
    // There is no body; the headers must exist before the superclass constructor runs, so a static
    // helper builds them.
    super(null, headers(request));
    path = request.getRequestURI();
    String query = request.getQueryString();
    requestUri = URI.create("ws://" + request.getHeader("Host") + path + (query != null ? "?" + query : ""));
    localAddress = (InetSocketAddress) request.getConnection().getLocalAddress();
    remoteAddress = (InetSocketAddress) request.getConnection().getPeerAddress();
  }

  private static Map<String, List<String>> headers(HttpRequestPacket request) {
    Map<String, List<String>> headers = newHeaders();
    for (String name : request.getHeaders().names()) {
      // The list is created on a name's first value, so a repeated header keeps all its values in
      // order under one key.
      request.getHeaders().values(name).forEach(value -> headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value));
    }
    return headers;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public WebSocketProtocol getScheme() {
    return WebSocketProtocol.WS;
  }

  @Override
  public URI getRequestUri() {
    return requestUri;
  }

  @Override
  public MediaType getContentType() {
    String contentType = getHeaderValue("Content-Type");
    // With no Content-Type header the type is ANY.
    return contentType != null ? MediaType.parse(contentType) : MediaType.ANY;
  }

  @Override
  public ServerConnection getServerConnection() {
    return () -> localAddress;
  }

  @Override
  public ClientConnection getClientConnection() {
    return () -> remoteAddress;
  }
}
