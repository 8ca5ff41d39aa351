// Stand-in for the host runtime's API (org.mule.runtime.api.scheduler).
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface Scheduler extends ScheduledExecutorService {
  void stop();
  String getName();
}
