// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.provider;

public class HttpServiceProvider {
  public static String getImplementationName() {
    return System.getProperty("mule.http.service.implementation");
  }
}
