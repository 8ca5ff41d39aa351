// Stand-in for the host runtime's API (org.mule.runtime.http.api.server).
package org.mule.runtime.http.api.server;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/** Path is exact, or "/x/*" for "/x" and everything below it, or "/*" for all paths. */
public final class PathAndMethodRequestMatcher {
  private final String path;
  private final MethodRequestMatcher methodRequestMatcher;
  private PathAndMethodRequestMatcher(String path, MethodRequestMatcher methodRequestMatcher) {
    this.path = path;
    this.methodRequestMatcher = methodRequestMatcher;
  }
  public static Builder builder() { return new Builder(); }
  public String getPath() { return path; }
  public boolean matches(HttpRequest request) { return methodRequestMatcher.matches(request) && matchesPath(request.getPath()); }
  private boolean matchesPath(String requestPath) {
    String actual = trim(requestPath);
    if (path.endsWith("/*")) {
      String prefix = trim(path.substring(0, path.length() - 2));
      return prefix.equals("/") || actual.equals(prefix) || actual.startsWith(prefix + "/");
    }
    return actual.equals(trim(path));
  }
  private static String trim(String p) {
    if (p == null || p.isEmpty()) {
      return "/";
    }
    String s = p.startsWith("/") ? p : "/" + p;
    return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }
  public static final class Builder {
    private String path = "/*";
    private MethodRequestMatcher methodRequestMatcher = MethodRequestMatcher.acceptAll();
    public Builder path(String path) { this.path = path; return this; }
    public Builder methodRequestMatcher(MethodRequestMatcher methodRequestMatcher) {
      this.methodRequestMatcher = methodRequestMatcher;
      return this;
    }
    public PathAndMethodRequestMatcher build() { return new PathAndMethodRequestMatcher(path, methodRequestMatcher); }
  }
}
