// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.server.grizzly;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.*;
import java.util.function.Supplier;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.http.HttpServerFilter;
import org.glassfish.grizzly.http.KeepAlive;
import org.glassfish.grizzly.nio.transport.*;
import org.glassfish.grizzly.ssl.SSLFilter;
import org.glassfish.grizzly.strategies.WorkerThreadIOStrategy;
import org.glassfish.grizzly.utils.DelayedExecutor;
import org.glassfish.grizzly.websockets.WebSocketFilter;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.server.*;
import org.mule.runtime.http.api.tcp.TcpServerSocketProperties;
import org.mule.service.http.impl.service.server.*;

/** Owns the one transport all servers share; servers bind and unbind on it themselves. */
public abstract class GrizzlyServerManager {
  protected final TCPNIOTransport transport;
  protected final HttpListenerRegistry httpListenerRegistry;
  protected final ExecutorProvider executorProvider = new ExecutorProvider();
  protected final GrizzlyAddressDelegateFilter<SSLFilter> sslFilterDelegate = new GrizzlyAddressDelegateFilter<>();
  protected final GrizzlyAddressDelegateFilter<WebSocketFilter> webSocketFilter = new GrizzlyAddressDelegateFilter<>();
  private final Map<ServerIdentifier, HttpServer> servers = new ConcurrentHashMap<>();
  private final DelayedExecutor idleTimeoutExecutor;

  public GrizzlyServerManager(ExecutorService selectorPool, ExecutorService workerPool,
                              ScheduledExecutorService idleTimeoutExecutorService, HttpListenerRegistry httpListenerRegistry,
                              TcpServerSocketProperties serverSocketProperties, int selectorCount) {
    this.httpListenerRegistry = httpListenerRegistry;
    TcpServerSocketProperties p = serverSocketProperties;
    TCPNIOTransportBuilder b = TCPNIOTransportBuilder.newInstance().setSelectorRunnersCount(selectorCount)
        .setIOStrategy(WorkerThreadIOStrategy.getInstance());
    Optional.ofNullable(p.getKeepAlive()).ifPresent(b::setKeepAlive);
    Optional.ofNullable(p.getLinger()).ifPresent(b::setLinger);
    Optional.ofNullable(p.getReceiveBacklog()).ifPresent(b::setServerConnectionBackLog);
    Optional.ofNullable(p.getTcpNoDelay()).ifPresent(b::setTcpNoDelay);
    Optional.ofNullable(p.getServerTimeout()).ifPresent(b::setServerSocketSoTimeout);
    Optional.ofNullable(p.getReuseAddress()).ifPresent(b::setReuseAddress);
    Optional.ofNullable(p.getReceiveBufferSize()).ifPresent(b::setReadBufferSize);
    Optional.ofNullable(p.getSendBufferSize()).ifPresent(b::setWriteBufferSize);
    transport = b.build();
    transport.setKernelThreadPool(selectorPool);
    transport.setWorkerThreadPool(workerPool);
    idleTimeoutExecutor = new DelayedExecutor(idleTimeoutExecutorService);
    KeepAlive keepAlive = new KeepAlive();
    keepAlive.setMaxRequestsCount(-1);
    transport.setProcessor(FilterChainBuilder.stateless().add(new TransportFilter()).add(sslFilterDelegate)
        .add(new HttpServerFilter(true, HttpServerFilter.DEFAULT_MAX_HTTP_PACKET_HEADER_SIZE, keepAlive, idleTimeoutExecutor))
        .add(webSocketFilter)
        .add(new GrizzlyRequestDispatcherFilter(httpListenerRegistry, executorProvider)).build());
    try {
      idleTimeoutExecutor.start();
      transport.start();
    } catch (IOException e) {
      throw new MuleRuntimeException(createStaticMessage("Could not start the HTTP transport"), e);
    }
  }

  /** The scheduler the server gets from the supplier (on start) runs the requests received at the address. */
  public HttpServer createServerFor(ServerAddress serverAddress, Supplier<Scheduler> schedulerSupplier,
                                    ServerIdentifier identifier,
                                    Supplier<Long> shutdownTimeout) {
    HttpServer server = createManagedServer(() -> {
      Scheduler scheduler = schedulerSupplier.get();
      executorProvider.addExecutor(serverAddress, scheduler);
      return scheduler;
    }, serverAddress, identifier, shutdownTimeout);
    servers.put(identifier, server);
    return server;
  }

  protected abstract HttpServer createManagedServer(Supplier<Scheduler> schedulerSupplier, ServerAddress serverAddress,
                                                    ServerIdentifier identifier, Supplier<Long> shutdownTimeout);

  public void removeServer(ServerIdentifier identifier) {
    servers.remove(identifier);
  }

  public void dispose() {
    idleTimeoutExecutor.stop();
    try {
      transport.shutdownNow();
    } catch (IOException e) {
      // Closing anyway.
    }
  }
}
