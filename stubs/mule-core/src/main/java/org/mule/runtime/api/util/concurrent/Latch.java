// Stand-in for the host runtime's API (org.mule.runtime.api.util.concurrent).
package org.mule.runtime.api.util.concurrent;

import java.util.concurrent.CountDownLatch;

public class Latch extends CountDownLatch {
  public Latch() { super(1); }
  public void release() { countDown(); }
}
