/*
 * An HttpService that hands out a listener connection manager as its server factory and a client
 * connection manager as its client factory, both built on the same scheduler service. Only the
 * listener side has a lifecycle here: start initialises it and stop disposes it, while the client
 * manager is never started or stopped. Each call to newWebSocketBroadcaster returns a new
 * GrizzlyWebSocketBroadcaster.
 */
package com.garletia.service.http.impl.service;

import com.garletia.service.http.impl.service.client.EEHttpClientConnectionManager;
import com.garletia.service.http.impl.service.server.EEHttpListenerConnectionManager;
import com.garletia.service.http.impl.service.ws.GrizzlyWebSocketBroadcaster;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;

/**
 * The Grizzly based {@link HttpService}: servers through {@link EEHttpListenerConnectionManager}, clients through
 * {@link EEHttpClientConnectionManager}.
 */
public class EEHttpServiceImplementation implements HttpService {

  private final EEHttpListenerConnectionManager listenerConnectionManager;
  private final EEHttpClientConnectionManager clientConnectionManager;

  public EEHttpServiceImplementation(SchedulerService schedulerService) {
    // The listener manager gets the default scheduler configuration.
    this.listenerConnectionManager = new EEHttpListenerConnectionManager(schedulerService, SchedulerConfig.config());
    this.clientConnectionManager = new EEHttpClientConnectionManager(schedulerService);
  }

  @Override
  public HttpServerFactory getServerFactory() {
    return listenerConnectionManager;
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return clientConnectionManager;
  }

  @Override
  public WebSocketBroadcaster newWebSocketBroadcaster() {
    return new GrizzlyWebSocketBroadcaster();
  }

  @Override
  public void start() throws MuleException {
    listenerConnectionManager.initialise();
  }

  @Override
  public void stop() throws MuleException {
    listenerConnectionManager.dispose();
  }
}
