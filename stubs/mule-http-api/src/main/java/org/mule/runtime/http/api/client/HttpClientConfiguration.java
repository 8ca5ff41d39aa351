// Stand-in for the host runtime's API (org.mule.runtime.http.api.client).
package org.mule.runtime.http.api.client;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

public final class HttpClientConfiguration {
  private final String name;
  private final ProxyConfig proxyConfig;
  private final int connectionIdleTimeout;
  private final int maxConnections;
  private final boolean usePersistentConnections;
  private final int responseBufferSize;
  private HttpClientConfiguration(Builder b) {
    this.name = b.name;
    this.proxyConfig = b.proxyConfig;
    this.connectionIdleTimeout = b.connectionIdleTimeout;
    this.maxConnections = b.maxConnections;
    this.usePersistentConnections = b.usePersistentConnections;
    this.responseBufferSize = b.responseBufferSize;
  }
  public String getName() { return name; }
  /** Null when no proxy is configured. */
  public ProxyConfig getProxyConfig() { return proxyConfig; }
  public int getConnectionIdleTimeout() { return connectionIdleTimeout; }
  /** -1 means no limit. */
  public int getMaxConnections() { return maxConnections; }
  public boolean isUsePersistentConnections() { return usePersistentConnections; }
  /** -1 means the client default. */
  public int getResponseBufferSize() { return responseBufferSize; }
  public static final class Builder {
    private String name;
    private ProxyConfig proxyConfig;
    private int connectionIdleTimeout = 30000;
    private int maxConnections = -1;
    private boolean usePersistentConnections = true;
    private int responseBufferSize = -1;
    public Builder setName(String name) { this.name = name; return this; }
    public Builder setProxyConfig(ProxyConfig proxyConfig) { this.proxyConfig = proxyConfig; return this; }
    public Builder setConnectionIdleTimeout(int connectionIdleTimeout) {
      this.connectionIdleTimeout = connectionIdleTimeout;
      return this;
    }
    public Builder setMaxConnections(int maxConnections) { this.maxConnections = maxConnections; return this; }
    public Builder setUsePersistentConnections(boolean usePersistentConnections) {
      this.usePersistentConnections = usePersistentConnections;
      return this;
    }
    public Builder setResponseBufferSize(int responseBufferSize) { this.responseBufferSize = responseBufferSize; return this; }
    public HttpClientConfiguration build() { return new HttpClientConfiguration(this); }
  }
}
