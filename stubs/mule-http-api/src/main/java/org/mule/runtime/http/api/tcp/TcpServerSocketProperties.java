// Stand-in for the host runtime's API (org.mule.runtime.http.api.tcp).
package org.mule.runtime.http.api.tcp;

/** Socket options of server sockets; null means the transport default. */
public interface TcpServerSocketProperties {
  default Integer getReceiveBufferSize() { return null; }
  default Integer getSendBufferSize() { return null; }
  default Integer getServerTimeout() { return null; }
  default Boolean getReuseAddress() { return null; }
  default Boolean getKeepAlive() { return null; }
  default Boolean getTcpNoDelay() { return null; }
  default Integer getLinger() { return null; }
  default Integer getReceiveBacklog() { return null; }
}
