// Stand-in for the host runtime's API (org.mule.runtime.api.scheduler).
package org.mule.runtime.api.scheduler;

public interface SchedulerService {
  Scheduler ioScheduler();
  Scheduler ioScheduler(SchedulerConfig config);
  Scheduler cpuLightScheduler(SchedulerConfig config);
  Scheduler customScheduler(SchedulerConfig config);
}
