// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.message.response).
package org.mule.runtime.http.api.domain.message.response;

import java.util.*;

import org.mule.runtime.http.api.HttpConstants.HttpStatus;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.BaseHttpMessage;

public final class HttpResponseBuilder {
  private int statusCode = 200;
  private String reasonPhrase;
  private HttpEntity entity;
  private final Map<String, List<String>> headers = BaseHttpMessage.newHeaders();
  public HttpResponseBuilder statusCode(int statusCode) { this.statusCode = statusCode; return this; }
  public HttpResponseBuilder reasonPhrase(String reasonPhrase) { this.reasonPhrase = reasonPhrase; return this; }
  public HttpResponseBuilder entity(HttpEntity entity) { this.entity = entity; return this; }
  public HttpResponseBuilder addHeader(String name, String value) {
    headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    return this;
  }
  /** Without a reason phrase, the standard one for the status code is used (or ""). */
  public HttpResponse build() {
    String reason = reasonPhrase;
    if (reason == null) {
      HttpStatus status = HttpStatus.getStatusByCode(statusCode);
      reason = status == null ? "" : status.getReasonPhrase();
    }
    return new DefaultHttpResponse(statusCode, reason, entity, headers);
  }
  private static final class DefaultHttpResponse extends BaseHttpMessage implements HttpResponse {
    private final int statusCode;
    private final String reasonPhrase;
    DefaultHttpResponse(int statusCode, String reasonPhrase, HttpEntity entity, Map<String, List<String>> headers) {
      super(entity, headers);
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
    }
    @Override
    public int getStatusCode() { return statusCode; }
    @Override
    public String getReasonPhrase() { return reasonPhrase; }
  }
}
