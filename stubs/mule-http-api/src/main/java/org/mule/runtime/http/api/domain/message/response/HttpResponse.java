// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.message.response).
package org.mule.runtime.http.api.domain.message.response;

import org.mule.runtime.http.api.domain.message.HttpMessage;

public interface HttpResponse extends HttpMessage {
  int getStatusCode();
  String getReasonPhrase();
  static HttpResponseBuilder builder() { return new HttpResponseBuilder(); }
}
