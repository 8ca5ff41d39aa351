// Stand-in for the host runtime's API (org.mule.runtime.api.util).
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class LazyValue<T> {
  private final Supplier<T> supplier;
  private volatile boolean computed;
  private T value;
  public LazyValue(Supplier<T> supplier) { this.supplier = supplier; }
  public T get() {
    if (!computed) {
      synchronized (this) {
        if (!computed) {
          value = supplier.get();
          computed = true;
        }
      }
    }
    return value;
  }
}
