// Stand-in for the host runtime's API (org.mule.runtime.http.api.client.proxy).
package org.mule.runtime.http.api.client.proxy;

public final class ProxyConfig {
  private final String host;
  private final int port;
  private ProxyConfig(Builder b) {
    this.host = b.host;
    this.port = b.port;
  }
  public static Builder builder() { return new Builder(); }
  public String getHost() { return host; }
  public int getPort() { return port; }
  public static final class Builder {
    private String host;
    private int port = -1;
    public Builder host(String host) { this.host = host; return this; }
    public Builder port(int port) { this.port = port; return this; }
    public ProxyConfig build() { return new ProxyConfig(this); }
  }
}
