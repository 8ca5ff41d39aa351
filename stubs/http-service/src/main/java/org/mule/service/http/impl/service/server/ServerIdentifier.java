// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.server;

import java.util.Objects;

public class ServerIdentifier {
  private final String context;
  private final String name;

  public ServerIdentifier(String context, String name) {
    this.context = context;
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ServerIdentifier && Objects.equals(context, ((ServerIdentifier) o).context)
        && Objects.equals(name, ((ServerIdentifier) o).name);
  }

  @Override
  public int hashCode() { return Objects.hash(context, name); }

  @Override
  public String toString() { return context + ":" + name; }
}
