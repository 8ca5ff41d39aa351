// Stand-in for the host runtime's API (org.mule.runtime.http.api.utils).
package org.mule.runtime.http.api.utils;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.PathAndMethodRequestMatcher;

public interface RequestMatcherRegistry<T> {
  RequestMatcherRegistryEntry add(PathAndMethodRequestMatcher matcher, T item);
  /** Null when nothing enabled matches. */
  T find(HttpRequest request);
  interface RequestMatcherRegistryEntry {
    void enable();
    void disable();
    void remove();
  }
}
