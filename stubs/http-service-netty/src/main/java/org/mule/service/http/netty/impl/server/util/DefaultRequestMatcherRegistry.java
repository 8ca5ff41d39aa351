// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server.util;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.PathAndMethodRequestMatcher;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;

public class DefaultRequestMatcherRegistry<T> implements RequestMatcherRegistry<T> {
  private final List<Entry> entries = new CopyOnWriteArrayList<>();

  @Override
  public RequestMatcherRegistryEntry add(PathAndMethodRequestMatcher matcher, T value) {
    Entry entry = new Entry(matcher, value);
    entries.add(entry);
    return entry;
  }

  /** The enabled matching value with the most specific path: exact paths first, then longer ones. */
  @Override
  public T find(HttpRequest request) {
    return entries.stream().filter(e -> e.enabled && e.matcher.matches(request))
        .max(Comparator.comparingInt(e -> (e.matcher.getPath().endsWith("*") ? 0 : 1 << 16) + e.matcher.getPath().length()))
        .map(e -> e.value).orElse(null);
  }

  private final class Entry implements RequestMatcherRegistryEntry {
    private final PathAndMethodRequestMatcher matcher;
    private final T value;
    private volatile boolean enabled = true;

    private Entry(PathAndMethodRequestMatcher matcher, T value) {
      this.matcher = matcher;
      this.value = value;
    }
    @Override
    public void enable() { enabled = true; }
    @Override
    public void disable() { enabled = false; }
    @Override
    public void remove() { entries.remove(this); }
  }
}
