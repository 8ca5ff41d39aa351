// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.client;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.scheduler.*;
import org.mule.runtime.http.api.client.*;

public class HttpClientConnectionManager implements HttpClientFactory {
  protected final SchedulerService schedulerService;

  public HttpClientConnectionManager(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  @Override
  public HttpClient create(HttpClientConfiguration config) {
    return create(config, SchedulerConfig.config().withName(config.getName()), null);
  }

  public HttpClient create(HttpClientConfiguration config, SchedulerConfig schedulerConfig,
                           FeatureFlaggingService featureFlaggingService) {
    return new GrizzlyHttpClient(config, schedulerService, schedulerConfig, featureFlaggingService);
  }
}
