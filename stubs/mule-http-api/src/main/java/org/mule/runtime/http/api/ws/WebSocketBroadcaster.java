// Stand-in for the host runtime's API (org.mule.runtime.http.api.ws).
package org.mule.runtime.http.api.ws;

import java.io.InputStream;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;

public interface WebSocketBroadcaster {
  CompletableFuture<Void> broadcast(Collection<WebSocket> sockets, TypedValue<InputStream> content,
                                    BiConsumer<WebSocket, Throwable> errorCallback);
  CompletableFuture<Void> broadcast(Collection<WebSocket> sockets, TypedValue<InputStream> content,
                                    BiConsumer<WebSocket, Throwable> errorCallback, RetryPolicyTemplate retryPolicyTemplate,
                                    Scheduler reconnectionScheduler);
}
