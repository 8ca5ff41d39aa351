/*
 * Extends the Grizzly server manager so that each server it creates is an EEGrizzlyHttpServer. The
 * constructor hands every pool and setting straight to the parent. createManagedServer then builds
 * the server from the transport, listener registry, SSL filter and web socket filter held by the
 * parent, and wraps it, together with this manager and the identifier, in a
 * ManagedGrizzlyHttpServer.
 */
package com.garletia.service.http.impl.service.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.runtime.http.api.tcp.TcpServerSocketProperties;
import org.mule.service.http.impl.service.server.HttpListenerRegistry;
import org.mule.service.http.impl.service.server.ServerIdentifier;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyServerManager;

public class EEGrizzlyServerManager extends GrizzlyServerManager {

  public EEGrizzlyServerManager(ExecutorService selectorPool,
                                ExecutorService workerPool,
                                ScheduledExecutorService idleTimeoutExecutorService,
                                HttpListenerRegistry httpListenerRegistry,
                                TcpServerSocketProperties serverSocketProperties,
                                int selectorCount) {
    super(selectorPool, workerPool, idleTimeoutExecutorService, httpListenerRegistry, serverSocketProperties, selectorCount);
  }

  protected ManagedGrizzlyHttpServer createManagedServer(Supplier<Scheduler> schedulerSupplier,
                                                         ServerAddress serverAddress, ServerIdentifier identifier,
                                                         Supplier<Long> shutdownTimeout) {
    // The lambda passed after schedulerSupplier removes the executor kept for this serverAddress
    // from executorProvider, so it only affects that one address; when it runs is up to
    // EEGrizzlyHttpServer.
    return new ManagedGrizzlyHttpServer(this,
                                        new EEGrizzlyHttpServer(serverAddress, this.transport, this.httpListenerRegistry,
                                                                schedulerSupplier, () -> this.executorProvider
                                                                    .removeExecutor(serverAddress),
                                                                this.sslFilterDelegate,
                                                                webSocketFilter, shutdownTimeout),
                                        identifier);
  }
}
