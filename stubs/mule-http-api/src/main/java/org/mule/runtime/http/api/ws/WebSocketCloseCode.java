// Stand-in for the host runtime's API (org.mule.runtime.http.api.ws).
package org.mule.runtime.http.api.ws;

public enum WebSocketCloseCode {
  NORMAL_CLOSURE(1000), ENDPOINT_GOING_DOWN(1001), PROTOCOL_ERROR(1002), INVALID_DATA(1003), NO_STATUS_CODE(1005),
  ABNORMAL_CLOSURE(1006), INVALID_PAYLOAD(1007), POLICY_VIOLATION(1008), MESSAGE_TOO_LARGE(1009),
  MISSING_EXTENSIONS(1010), UNEXPECTED_CONDITION(1011), TLS_HANDSHAKE_FAILURE(1015);
  private final int protocolCode;
  WebSocketCloseCode(int protocolCode) { this.protocolCode = protocolCode; }
  public int getProtocolCode() { return protocolCode; }
  /** Unlisted codes (including -1, "no code") give NO_STATUS_CODE. */
  public static WebSocketCloseCode fromProtocolCode(int protocolCode) {
    for (WebSocketCloseCode code : values()) {
      if (code.protocolCode == protocolCode) {
        return code;
      }
    }
    return NO_STATUS_CODE;
  }
}
