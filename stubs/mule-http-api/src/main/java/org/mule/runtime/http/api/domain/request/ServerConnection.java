// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.request).
package org.mule.runtime.http.api.domain.request;

import java.net.InetSocketAddress;

public interface ServerConnection {
  InetSocketAddress getLocalHostAddress();
}
