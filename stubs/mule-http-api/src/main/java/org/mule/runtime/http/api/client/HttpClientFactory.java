// Stand-in for the host runtime's API (org.mule.runtime.http.api.client).
package org.mule.runtime.http.api.client;

public interface HttpClientFactory {
  HttpClient create(HttpClientConfiguration configuration);
}
