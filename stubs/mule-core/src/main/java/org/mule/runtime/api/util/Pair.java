// Stand-in for the host runtime's API (org.mule.runtime.api.util).
package org.mule.runtime.api.util;

public final class Pair<F, S> {
  private final F first;
  private final S second;
  public Pair(F first, S second) { this.first = first; this.second = second; }
  public F getFirst() { return first; }
  public S getSecond() { return second; }
}
