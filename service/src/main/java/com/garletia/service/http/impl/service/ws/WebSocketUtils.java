package com.garletia.service.http.impl.service.ws;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.exception.WebSocketConnectionException;

/**
 * Helpers shared by the web socket implementations.
 */
public final class WebSocketUtils {

  private WebSocketUtils() {}

  /**
   * The future is already failed with t when returned.
   */
  public static <T> CompletableFuture<T> failedFuture(Throwable t) {
    CompletableFuture<T> future = new CompletableFuture<>();
    future.completeExceptionally(t);
    return future;
  }

  /**
   * Unwraps a future's failure and gives it the form of the web socket API's exceptions for {@code webSocket}.
   */
  public static Throwable mapWsException(Throwable t, WebSocket webSocket) {
    // Strips any depth of completion or execution wrappers, but stops at a wrapper without a
    // cause, which is then wrapped itself.
    while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
      t = t.getCause();
    }
    // Connection exceptions pass through as they are, so they are never wrapped twice.
    return t instanceof WebSocketConnectionException ? t : new WebSocketConnectionException(webSocket, t);
  }
}
