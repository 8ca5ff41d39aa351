// Stand-in for the host runtime's API (org.mule.runtime.api.util).
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class LazyValue<T> {
  private Supplier<T> supplier;
  private T value;
  public LazyValue(Supplier<T> supplier) { this.supplier = supplier; }
  public synchronized T get() {
    if (supplier != null) {
      value = supplier.get();
      supplier = null;
    }
    return value;
  }
}
