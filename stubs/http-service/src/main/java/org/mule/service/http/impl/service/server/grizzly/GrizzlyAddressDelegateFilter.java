// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.server.grizzly;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.filterchain.*;
import org.mule.runtime.http.api.server.ServerAddress;

/** Hands each event to the filter registered for the connection's local address, or passes it on. */
public class GrizzlyAddressDelegateFilter<T extends BaseFilter> extends BaseFilter {
  private final Map<ServerAddress, T> filters = new ConcurrentHashMap<>();

  public void addFilterForAddress(ServerAddress address, T filter) { filters.put(address, filter); }
  public void removeFilterForAddress(ServerAddress address) { filters.remove(address); }

  private T filter(FilterChainContext ctx) {
    Object local = ctx.getConnection().getLocalAddress();
    if (filters.isEmpty() || !(local instanceof InetSocketAddress)) {
      return null;
    }
    InetSocketAddress a = (InetSocketAddress) local;
    return ExecutorProvider.forAddress(filters, new ServerAddress(a.getAddress().getHostAddress(), a.getPort()));
  }

  @Override
  public NextAction handleRead(FilterChainContext ctx) throws IOException {
    T f = filter(ctx);
    return f != null ? f.handleRead(ctx) : ctx.getInvokeAction();
  }

  @Override
  public NextAction handleWrite(FilterChainContext ctx) throws IOException {
    T f = filter(ctx);
    return f != null ? f.handleWrite(ctx) : ctx.getInvokeAction();
  }

  @Override
  public NextAction handleConnect(FilterChainContext ctx) throws IOException {
    T f = filter(ctx);
    return f != null ? f.handleConnect(ctx) : ctx.getInvokeAction();
  }

  @Override
  public NextAction handleEvent(FilterChainContext ctx, FilterChainEvent event) throws IOException {
    T f = filter(ctx);
    return f != null ? f.handleEvent(ctx, event) : ctx.getInvokeAction();
  }

  @Override
  public NextAction handleClose(FilterChainContext ctx) throws IOException {
    T f = filter(ctx);
    return f != null ? f.handleClose(ctx) : ctx.getInvokeAction();
  }
}
