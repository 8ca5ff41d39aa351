// Stand-in for the host runtime's API (org.mule.runtime.http.api.exception).
package org.mule.runtime.http.api.exception;

import java.io.IOException;

public class InvalidStatusCodeException extends IOException {
  private final int statusCode;
  public InvalidStatusCodeException(int statusCode) {
    super("Unexpected status code: " + statusCode);
    this.statusCode = statusCode;
  }
  public int getStatusCode() { return statusCode; }
}
