// Stand-in for the host: a SchedulerService on plain JDK executors.
package org.mule.runtime.core.host;

import org.mule.runtime.api.scheduler.*;

public class SimpleSchedulerService implements SchedulerService {
  private static final int CORES = Runtime.getRuntime().availableProcessors();
  @Override
  public Scheduler ioScheduler() { return ioScheduler(SchedulerConfig.config()); }
  @Override
  public Scheduler ioScheduler(SchedulerConfig config) { return create(config, "io", 32); }
  @Override
  public Scheduler cpuLightScheduler(SchedulerConfig config) { return create(config, "cpuLight", 2 * CORES); }
  @Override
  public Scheduler customScheduler(SchedulerConfig config) { return create(config, "custom", CORES); }
  private static Scheduler create(SchedulerConfig config, String kind, int defaultThreads) {
    String name = config.getName() != null ? config.getName() : kind;
    Integer max = config.getMaxConcurrentTasks();
    return new SimpleScheduler(name, max != null && max > 0 ? max : defaultThreads);
  }
}
