// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.message.request).
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;

import org.mule.runtime.http.api.domain.message.HttpMessage;

public interface HttpRequest extends HttpMessage {
  String getPath();
  String getMethod();
  URI getUri();
  static HttpRequestBuilder builder() { return new HttpRequestBuilder(); }
}
