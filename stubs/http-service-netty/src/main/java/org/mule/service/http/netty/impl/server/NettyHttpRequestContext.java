// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.request.*;
import org.mule.runtime.http.api.server.HttpRequestContext;

public class NettyHttpRequestContext implements HttpRequestContext {
  private final HttpRequest request;
  private final ChannelHandlerContext ctx;
  private final SslHandler sslHandler;

  public NettyHttpRequestContext(HttpRequest request, ChannelHandlerContext ctx, SslHandler sslHandler) {
    this.request = request;
    this.ctx = ctx;
    this.sslHandler = sslHandler;
  }
  @Override
  public HttpRequest getRequest() { return request; }
  @Override
  public ClientConnection getClientConnection() {
    return new NettyClientConnection((InetSocketAddress) ctx.channel().remoteAddress(), sslHandler);
  }
  @Override
  public ServerConnection getServerConnection() {
    return new NettyServerConnection((InetSocketAddress) ctx.channel().localAddress());
  }
  @Override
  public String getScheme() { return sslHandler != null ? "https" : "http"; }
}
