// Stand-in for the host runtime's API (org.mule.runtime.api.scheduler).
package org.mule.runtime.api.scheduler;

public final class SchedulerConfig {
  private final String name;
  private final Integer maxConcurrentTasks;
  private SchedulerConfig(String name, Integer maxConcurrentTasks) {
    this.name = name;
    this.maxConcurrentTasks = maxConcurrentTasks;
  }
  public static SchedulerConfig config() { return new SchedulerConfig(null, null); }
  public SchedulerConfig withName(String name) { return new SchedulerConfig(name, maxConcurrentTasks); }
  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) { return new SchedulerConfig(name, maxConcurrentTasks); }
  /** Null when not set. */
  public String getName() { return name; }
  /** Null when not set. */
  public Integer getMaxConcurrentTasks() { return maxConcurrentTasks; }
}
