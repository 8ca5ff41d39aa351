/*
 * Checks which implementation the provider builds from the mule.http.service.implementation system
 * property: unset or lowercase "netty" gives the Grizzly-based service, and only "NETTY" gives the
 * Netty one.
 */
package com.garletia.service.http.impl.provider;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.garletia.service.http.impl.netty.EENettyHttpServiceImplementation;
import com.garletia.service.http.impl.service.EEHttpServiceImplementation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.core.host.SimpleSchedulerService;

class EEHttpServiceProviderTest {

  private static final String IMPLEMENTATION = "mule.http.service.implementation";

  @AfterEach
  void clearImplementation() {
    // Cleared after each test so a value set here cannot change which implementation later tests
    // in the same JVM get.
    System.clearProperty(IMPLEMENTATION);
  }

  @Test
  void nettyOnlyForTheExactNameElseGrizzly() {
    assertInstanceOf(EEHttpServiceImplementation.class, service());
    System.setProperty(IMPLEMENTATION, "netty");
    assertInstanceOf(EEHttpServiceImplementation.class, service());
    System.setProperty(IMPLEMENTATION, "NETTY");
    assertInstanceOf(EENettyHttpServiceImplementation.class, service());
  }

  private static Object service() {
    EEHttpServiceProvider provider = new EEHttpServiceProvider();
    // The scheduler service is set before the service definition is requested.
    provider.setSchedulerService(new SimpleSchedulerService());
    return provider.getServiceDefinition().getService();
  }
}
