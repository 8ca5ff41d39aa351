// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

public final class ServerAddress {
  private final String ip;
  private final int port;
  public ServerAddress(String ip, int port) { this.ip = ip; this.port = port; }
  public String getIp() { return ip; }
  public int getPort() { return port; }
  public InetAddress getAddress() {
    try {
      return InetAddress.getByName(ip);
    } catch (UnknownHostException e) { throw new IllegalStateException(e); }
  }
  @Override
  public boolean equals(Object o) {
    return o instanceof ServerAddress && port == ((ServerAddress) o).port && Objects.equals(ip, ((ServerAddress) o).ip);
  }
  @Override
  public int hashCode() { return Objects.hash(ip, port); }
  @Override
  public String toString() { return ip + ":" + port; }
}
