// Stand-in for the host: a SchedulerService on plain JDK executors.
package org.mule.runtime.core.host;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.scheduler.Scheduler;

public class SimpleScheduler extends ScheduledThreadPoolExecutor implements Scheduler {
  private final String name;
  public SimpleScheduler(String name, int threads) {
    super(threads, daemonFactory(name));
    this.name = name;
    setKeepAliveTime(30, TimeUnit.SECONDS);
    allowCoreThreadTimeOut(true);
    setRemoveOnCancelPolicy(true);
  }
  private static java.util.concurrent.ThreadFactory daemonFactory(String name) {
    AtomicInteger count = new AtomicInteger();
    return r -> {
      Thread t = new Thread(r, name + "." + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
  }
  @Override
  public void stop() { shutdownNow(); }
  @Override
  public String getName() { return name; }
}
