package com.garletia.service.http.impl.service.ws;

import java.util.concurrent.CompletableFuture;

/**
 * Exposes operations for emitting frames through a web socket
 *
 * @see FragmentHandler
 */
public interface DataFrameEmitter {

  /**
   * Emits a fragment of an ongoing frame.
   *
   * @param data        a {@code byte[]} which contains the data to be emitted
   * @param offset      for {@code data}. The position for the first byte to be emitted
   * @param length      Up to how much bytes to emit
   * @param isLastFrame whether this is the last fragment of the frame or not
   * @return a {@link CompletableFuture} which completes whenever the fragment has been emitted without errors,
   * or fails if it couldn't be emitted
   */
  CompletableFuture<Void> stream(byte[] data, int offset, int length, boolean isLastFrame);

  /**
   * Sends a complete frame in one single write operation
   *
   * @param data   a {@code byte[]} which contains the data to be emitted
   * @param offset for {@code data}. The position for the first byte to be emitted
   * @param length Up to how much bytes to emit
   * @return a {@link CompletableFuture} which completes whenever the frame has been emitted without errors,
   * or fails if it couldn't be emitted
   */
  CompletableFuture<Void> send(byte[] data, int offset, int length);
}
