// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

public final class HttpServerConfiguration {
  private final String host;
  private final int port;
  private final String name;
  private HttpServerConfiguration(Builder b) {
    this.host = b.host;
    this.port = b.port;
    this.name = b.name;
  }
  public String getHost() { return host; }
  public int getPort() { return port; }
  public String getName() { return name; }
  public static final class Builder {
    private String host = "0.0.0.0";
    private int port;
    private String name;
    public Builder setHost(String host) { this.host = host; return this; }
    public Builder setPort(int port) { this.port = port; return this; }
    public Builder setName(String name) { this.name = name; return this; }
    public HttpServerConfiguration build() { return new HttpServerConfiguration(this); }
  }
}
