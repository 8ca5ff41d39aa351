// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

public interface HttpServerFactory {
  HttpServer create(HttpServerConfiguration configuration) throws ServerCreationException;
}
