// Stand-in for the host runtime's API (org.mule.runtime.http.api.client).
package org.mule.runtime.http.api.client;

import java.util.Optional;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;

public final class HttpRequestOptions {
  private final int responseTimeout;
  private HttpRequestOptions(int responseTimeout) { this.responseTimeout = responseTimeout; }
  public static Builder builder() { return new Builder(); }
  /** In milliseconds; -1 means no timeout. */
  public int getResponseTimeout() { return responseTimeout; }
  public boolean isFollowsRedirect() { return true; }
  public Optional<ProxyConfig> getProxyConfig() { return Optional.empty(); }
  public static final class Builder {
    private int responseTimeout = 30000;
    public Builder responseTimeout(int responseTimeout) { this.responseTimeout = responseTimeout; return this; }
    public HttpRequestOptions build() { return new HttpRequestOptions(responseTimeout); }
  }
}
