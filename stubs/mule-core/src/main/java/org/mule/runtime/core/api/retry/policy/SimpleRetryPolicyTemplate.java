// Stand-in for the host runtime's API (org.mule.runtime.core.api.retry.policy).
package org.mule.runtime.core.api.retry.policy;

import java.util.concurrent.*;
import java.util.function.*;

import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;

/** Retries up to count times, frequency ms apart, while shouldRetry accepts the failure. */
public class SimpleRetryPolicyTemplate implements RetryPolicyTemplate {
  private final long frequency;
  private final int count;
  public SimpleRetryPolicyTemplate(long frequency, int count) { this.frequency = frequency; this.count = count; }
  @Override
  public boolean isEnabled() { return true; }
  @Override
  public <T> CompletableFuture<T> applyPolicy(Supplier<CompletableFuture<T>> futureSupplier, Predicate<Throwable> shouldRetry,
                                              Consumer<Throwable> onRetry, Consumer<Throwable> onExhausted,
                                              Function<Throwable, Throwable> errorFunction, Scheduler retryScheduler) {
    CompletableFuture<T> result = new CompletableFuture<>();
    Executor delayed = retryScheduler != null ? r -> retryScheduler.schedule(r, frequency, TimeUnit.MILLISECONDS)
        : CompletableFuture.delayedExecutor(frequency, TimeUnit.MILLISECONDS);
    new Object() {
      void attempt(int retriesLeft) {
        CompletableFuture<T> future;
        try {
          future = futureSupplier.get();
        } catch (Throwable t) { future = CompletableFuture.failedFuture(t); }
        future.whenComplete((value, error) -> {
          if (error == null) {
            result.complete(value);
            return;
          }
          Throwable cause = unwrap(error);
          try {
            if (retriesLeft > 0 && shouldRetry.test(cause)) {
              onRetry.accept(cause);
              delayed.execute(() -> attempt(retriesLeft - 1));
              return;
            }
            onExhausted.accept(cause);
            result.completeExceptionally(errorFunction == null ? cause : errorFunction.apply(cause));
          } catch (Throwable t) { result.completeExceptionally(t); }
        });
      }
    }.attempt(count);
    return result;
  }
  private static Throwable unwrap(Throwable t) {
    while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
      t = t.getCause();
    }
    return t;
  }
}
