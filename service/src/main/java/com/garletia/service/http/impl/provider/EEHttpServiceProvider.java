/*
 * Registers the HTTP service by building one of two implementations, chosen from
 * HttpServiceProvider's implementation name, and handing it the scheduler service that the
 * container injects through the setter. getServiceDefinition creates a new implementation on each
 * call using whatever schedulerService holds at that moment, so injection has to happen first.
 */
package com.garletia.service.http.impl.provider;

import com.garletia.service.http.impl.netty.EENettyHttpServiceImplementation;
import com.garletia.service.http.impl.service.EEHttpServiceImplementation;

import jakarta.inject.Inject;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;
import org.mule.runtime.http.api.HttpService;
import org.mule.service.http.impl.provider.HttpServiceProvider;

public class EEHttpServiceProvider implements ServiceProvider {

  private SchedulerService schedulerService;

  @Override
  public ServiceDefinition getServiceDefinition() {

    return new ServiceDefinition(HttpService.class, getImplementation());
  }

  private HttpService getImplementation() {
    String implementationName = HttpServiceProvider.getImplementationName();
    // Only an exact, case-sensitive "NETTY" selects the Netty implementation; any other value,
    // null included, falls through to the default implementation.
    if ("NETTY".equals(implementationName)) {
      return new EENettyHttpServiceImplementation(schedulerService);
    } else {
      return new EEHttpServiceImplementation(schedulerService);
    }
  }

  @Inject
  public void setSchedulerService(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

}
