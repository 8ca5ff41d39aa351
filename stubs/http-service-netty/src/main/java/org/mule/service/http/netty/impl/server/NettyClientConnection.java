// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server;

import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.domain.request.ClientConnection;

public class NettyClientConnection implements ClientConnection {
  private final InetSocketAddress remoteAddress;

  public NettyClientConnection(InetSocketAddress remoteAddress, SslHandler sslHandler) { this.remoteAddress = remoteAddress; }
  @Override
  public InetSocketAddress getRemoteHostAddress() { return remoteAddress; }
}
