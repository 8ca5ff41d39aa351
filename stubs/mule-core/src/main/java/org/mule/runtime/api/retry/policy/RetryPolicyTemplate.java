// Stand-in for the host runtime's API (org.mule.runtime.api.retry.policy).
package org.mule.runtime.api.retry.policy;

import java.util.concurrent.CompletableFuture;
import java.util.function.*;

import org.mule.runtime.api.scheduler.Scheduler;

public interface RetryPolicyTemplate {
  boolean isEnabled();
  <T> CompletableFuture<T> applyPolicy(Supplier<CompletableFuture<T>> futureSupplier, Predicate<Throwable> shouldRetry,
                                       Consumer<Throwable> onRetry, Consumer<Throwable> onExhausted,
                                       Function<Throwable, Throwable> errorFunction, Scheduler retryScheduler);
}
