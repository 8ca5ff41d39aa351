// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.message).
package org.mule.runtime.http.api.domain.message;

import java.util.*;

import org.mule.runtime.http.api.domain.entity.EmptyHttpEntity;
import org.mule.runtime.http.api.domain.entity.HttpEntity;

/** Shared state of the built requests and responses: entity plus case-insensitive headers. */
public abstract class BaseHttpMessage implements HttpMessage {
  private final HttpEntity entity;
  private final Map<String, List<String>> headers;
  protected BaseHttpMessage(HttpEntity entity, Map<String, List<String>> headers) {
    this.entity = entity == null ? EmptyHttpEntity.getInstance() : entity;
    this.headers = newHeaders();
    headers.forEach((k, v) -> this.headers.put(k, Collections.unmodifiableList(new ArrayList<>(v))));
  }
  public static Map<String, List<String>> newHeaders() { return new TreeMap<>(String.CASE_INSENSITIVE_ORDER); }
  @Override
  public HttpEntity getEntity() { return entity; }
  @Override
  public Collection<String> getHeaderNames() { return Collections.unmodifiableSet(headers.keySet()); }
  @Override
  public String getHeaderValue(String headerName) {
    List<String> values = headers.get(headerName);
    return values == null || values.isEmpty() ? null : values.get(0);
  }
  @Override
  public List<String> getHeaderValues(String headerName) { return headers.getOrDefault(headerName, Collections.emptyList()); }
}
