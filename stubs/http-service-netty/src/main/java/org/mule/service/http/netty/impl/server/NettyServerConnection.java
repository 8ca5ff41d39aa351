// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.domain.request.ServerConnection;

public class NettyServerConnection implements ServerConnection {
  private final InetSocketAddress localAddress;

  public NettyServerConnection(InetSocketAddress localAddress) { this.localAddress = localAddress; }
  @Override
  public InetSocketAddress getLocalHostAddress() { return localAddress; }
}
