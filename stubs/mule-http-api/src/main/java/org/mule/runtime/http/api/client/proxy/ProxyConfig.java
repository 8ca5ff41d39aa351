// Stand-in for the host runtime's API (org.mule.runtime.http.api.client.proxy).
package org.mule.runtime.http.api.client.proxy;

public final class ProxyConfig {
  private final String host;
  private final int port;
  private final String username;
  private final String password;
  private final String nonProxyHosts;
  private ProxyConfig(Builder b) {
    this.host = b.host;
    this.port = b.port;
    this.username = b.username;
    this.password = b.password;
    this.nonProxyHosts = b.nonProxyHosts;
  }
  public static Builder builder() { return new Builder(); }
  public String getHost() { return host; }
  public int getPort() { return port; }
  public String getUsername() { return username; }
  public String getPassword() { return password; }
  /** Comma-separated host names, or null. */
  public String getNonProxyHosts() { return nonProxyHosts; }
  public static final class Builder {
    private String host;
    private int port = -1;
    private String username;
    private String password;
    private String nonProxyHosts;
    public Builder host(String host) { this.host = host; return this; }
    public Builder port(int port) { this.port = port; return this; }
    public Builder username(String username) { this.username = username; return this; }
    public Builder password(String password) { this.password = password; return this; }
    public Builder nonProxyHosts(String nonProxyHosts) { this.nonProxyHosts = nonProxyHosts; return this; }
    public ProxyConfig build() { return new ProxyConfig(this); }
  }
}
