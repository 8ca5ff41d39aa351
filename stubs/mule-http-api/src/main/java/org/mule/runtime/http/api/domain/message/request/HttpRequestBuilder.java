// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.message.request).
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.util.*;

import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.message.BaseHttpMessage;

public final class HttpRequestBuilder {
  private URI uri;
  private String method = "GET";
  private HttpEntity entity;
  private final Map<String, List<String>> headers = BaseHttpMessage.newHeaders();
  public HttpRequestBuilder uri(String uri) { return uri(URI.create(uri)); }
  public HttpRequestBuilder uri(URI uri) { this.uri = uri; return this; }
  public HttpRequestBuilder method(String method) { this.method = method.toUpperCase(Locale.ROOT); return this; }
  public HttpRequestBuilder method(Method method) { this.method = method.name(); return this; }
  public HttpRequestBuilder entity(HttpEntity entity) { this.entity = entity; return this; }
  public HttpRequestBuilder addHeader(String name, String value) {
    headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    return this;
  }
  public HttpRequest build() {
    if (uri == null) {
      throw new IllegalStateException("URI must be set");
    }
    return new DefaultHttpRequest(uri, method, entity, headers);
  }
  // Identity equals/hashCode on purpose: callers key maps by request object.
  private static final class DefaultHttpRequest extends BaseHttpMessage implements HttpRequest {
    private final URI uri;
    private final String method;
    DefaultHttpRequest(URI uri, String method, HttpEntity entity, Map<String, List<String>> headers) {
      super(entity, headers);
      this.uri = uri;
      this.method = method;
    }
    @Override
    public String getPath() { String path = uri.getPath(); return path == null || path.isEmpty() ? "/" : path; }
    @Override
    public String getMethod() { return method; }
    @Override
    public URI getUri() { return uri; }
  }
}
