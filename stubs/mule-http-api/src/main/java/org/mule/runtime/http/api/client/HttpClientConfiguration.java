// Stand-in for the host runtime's API (org.mule.runtime.http.api.client).
package org.mule.runtime.http.api.client;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

public final class HttpClientConfiguration {
  private final String name;
  private final ProxyConfig proxyConfig;
  private HttpClientConfiguration(Builder b) {
    this.name = b.name;
    this.proxyConfig = b.proxyConfig;
  }
  public String getName() { return name; }
  /** Null when no proxy is configured. */
  public ProxyConfig getProxyConfig() { return proxyConfig; }
  public static final class Builder {
    private String name;
    private ProxyConfig proxyConfig;
    public Builder setName(String name) { this.name = name; return this; }
    public Builder setProxyConfig(ProxyConfig proxyConfig) { this.proxyConfig = proxyConfig; return this; }
    public HttpClientConfiguration build() { return new HttpClientConfiguration(this); }
  }
}
