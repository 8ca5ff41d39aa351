// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

import java.util.*;

import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/** Matches requests by method; no methods means any method. */
public final class MethodRequestMatcher {
  private static final MethodRequestMatcher ACCEPT_ALL = new MethodRequestMatcher(Collections.emptySet());
  private final Set<String> methods;
  private MethodRequestMatcher(Set<String> methods) { this.methods = methods; }
  public static MethodRequestMatcher acceptAll() { return ACCEPT_ALL; }
  public static Builder builder() { return new Builder(); }
  public boolean matches(HttpRequest request) {
    return methods.isEmpty() || methods.contains(request.getMethod().toUpperCase(Locale.ROOT));
  }
  public static final class Builder {
    private final Set<String> methods = new LinkedHashSet<>();
    public Builder add(Method method) { methods.add(method.name()); return this; }
    public Builder add(String method) { methods.add(method.toUpperCase(Locale.ROOT)); return this; }
    public MethodRequestMatcher build() {
      return new MethodRequestMatcher(Collections.unmodifiableSet(new LinkedHashSet<>(methods)));
    }
  }
}
