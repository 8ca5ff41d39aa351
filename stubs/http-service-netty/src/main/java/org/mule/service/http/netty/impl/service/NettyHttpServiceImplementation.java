// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.service;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.service.http.netty.impl.client.HttpClientConnectionManager;
import org.mule.service.http.netty.impl.server.HttpServerConnectionManager;

public abstract class NettyHttpServiceImplementation implements HttpService {
  private final HttpServerConnectionManager serverManager;
  private final HttpClientConnectionManager clientManager;

  public NettyHttpServiceImplementation(SchedulerService schedulerService, HttpServerConnectionManager serverManager,
                                        HttpClientConnectionManager clientManager) {
    this.serverManager = serverManager;
    this.clientManager = clientManager;
  }
  @Override
  public HttpServerFactory getServerFactory() { return serverManager; }
  @Override
  public HttpClientFactory getClientFactory() { return clientManager; }
  @Override
  public void start() {}
  @Override
  public void stop() {
    serverManager.dispose();
    clientManager.dispose();
  }
}
