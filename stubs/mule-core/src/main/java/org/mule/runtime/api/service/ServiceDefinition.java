// Stand-in for the host runtime's API (org.mule.runtime.api.service).
package org.mule.runtime.api.service;

public final class ServiceDefinition {
  private final Class<? extends Service> serviceClass;
  private final Service service;
  public ServiceDefinition(Class<? extends Service> serviceClass, Service service) {
    this.serviceClass = serviceClass;
    this.service = service;
  }
  public Class<? extends Service> getServiceClass() { return serviceClass; }
  public Service getService() { return service; }
}
