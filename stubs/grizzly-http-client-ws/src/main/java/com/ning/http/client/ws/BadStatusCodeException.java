// Stand-in for the async-http-client WebSocket exception the project's client maps; no served version has it.
package com.ning.http.client.ws;

public class BadStatusCodeException extends IllegalStateException {

  private final int status;

  public BadStatusCodeException(int status) {
    super("Invalid Status Code " + status);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
