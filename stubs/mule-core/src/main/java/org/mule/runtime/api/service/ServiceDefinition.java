// Stand-in for the host runtime's API (org.mule.runtime.api.service).
package org.mule.runtime.api.service;

public final class ServiceDefinition {
  private final Service service;
  public ServiceDefinition(Class<? extends Service> serviceClass, Service service) { this.service = service; }
  public Service getService() { return service; }
}
