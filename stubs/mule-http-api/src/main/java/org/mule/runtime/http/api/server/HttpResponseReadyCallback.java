// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public interface HttpResponseReadyCallback {
  void responseReady(HttpResponse response, ResponseStatusCallback responseStatusCallback);
}
