// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.config;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.http.api.tcp.TcpServerSocketProperties;

public class ContainerTcpServerSocketProperties {
  public static TcpServerSocketProperties loadTcpServerSocketProperties() throws MuleException {
    return new TcpServerSocketProperties() {};
  }
}
