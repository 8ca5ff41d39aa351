/*
 * Produces HTTP clients that share a single host name resolver. Every client created here receives
 * the same static HostNameResolver together with the scheduler settings and feature flags passed
 * in.
 */
package com.garletia.service.http.impl.service.client;

import com.garletia.service.http.impl.service.HostNameResolver;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.service.http.impl.service.client.HttpClientConnectionManager;

public class EEHttpClientConnectionManager extends HttpClientConnectionManager {

  /**
   * Static, so every manager and every client it creates share one resolver and therefore one set
   * of per-host address rings.
   */
  public static HostNameResolver hostNameResolver = new HostNameResolver();

  public EEHttpClientConnectionManager(SchedulerService schedulerService) {
    super(schedulerService);
  }

  @Override
  public HttpClient create(HttpClientConfiguration config, SchedulerConfig schedulerConfig,
                           FeatureFlaggingService featureFlaggingService) {
    return new EEGrizzlyHttpClient(config, schedulerService, schedulerConfig, hostNameResolver, featureFlaggingService);
  }
}
