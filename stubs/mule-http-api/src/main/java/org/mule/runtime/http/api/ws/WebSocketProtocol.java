// Stand-in for the host runtime's API (org.mule.runtime.http.api.ws).
package org.mule.runtime.http.api.ws;

import java.util.Locale;

public enum WebSocketProtocol {
  WS("ws"), WSS("wss");
  private final String scheme;
  WebSocketProtocol(String scheme) { this.scheme = scheme; }
  public String getScheme() { return scheme; }
  /** Accepts ws/wss, and http/https as their plain/secure equivalents, ignoring case. */
  public static WebSocketProtocol forScheme(String scheme) {
    switch (scheme == null ? "" : scheme.toLowerCase(Locale.ROOT)) {
      case "ws":
      case "http":
        return WS;
      case "wss":
      case "https":
        return WSS;
      default:
        throw new IllegalArgumentException("Unknown WebSocket scheme: " + scheme);
    }
  }
}
