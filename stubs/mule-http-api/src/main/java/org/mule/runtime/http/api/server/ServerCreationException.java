// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

public class ServerCreationException extends Exception {
  public ServerCreationException(String message) { super(message); }
  public ServerCreationException(String message, Throwable cause) { super(message, cause); }
}
