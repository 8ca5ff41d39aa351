// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.message;

import io.netty.handler.codec.http.*;

import java.net.URI;
import java.util.*;

import org.mule.runtime.http.api.domain.message.HttpMessage;
import org.mule.runtime.http.api.server.ServerAddress;

public abstract class NettyHttpMessage implements HttpMessage {
  protected final HttpRequest nettyRequest;
  private final ServerAddress serverAddress;

  public NettyHttpMessage(HttpRequest nettyRequest, ServerAddress serverAddress) {
    this.nettyRequest = nettyRequest;
    this.serverAddress = serverAddress;
  }

  /** The scheme of {@link #getUri()}: "http", "ws"... */
  protected abstract String getBaseProtocol();

  public String getPath() { return new QueryStringDecoder(nettyRequest.uri()).path(); }

  public String getMethod() { return nettyRequest.method().name(); }

  public URI getUri() {
    String host = nettyRequest.headers().get(HttpHeaderNames.HOST);
    return URI.create(getBaseProtocol() + "://" + (host != null ? host : serverAddress.toString()) + nettyRequest.uri());
  }

  @Override
  public Collection<String> getHeaderNames() { return nettyRequest.headers().names(); }
  @Override
  public String getHeaderValue(String headerName) { return nettyRequest.headers().get(headerName); }
  @Override
  public List<String> getHeaderValues(String headerName) { return nettyRequest.headers().getAll(headerName); }
}
