// Stand-in for the host runtime's API (org.mule.runtime.http.api.server.ws).
package org.mule.runtime.http.api.server.ws;

public class WebSocketConnectionRejectedException extends Exception {
  public WebSocketConnectionRejectedException(String message) { super(message); }
}
