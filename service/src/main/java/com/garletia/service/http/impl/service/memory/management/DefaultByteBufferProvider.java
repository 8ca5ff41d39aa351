/*
 * Allocates a fresh heap ByteBuffer or byte array on each call and pools nothing, so release and
 * dispose have nothing to do.
 */
package com.garletia.service.http.impl.service.memory.management;

import java.nio.ByteBuffer;

import org.mule.runtime.api.memory.provider.ByteBufferProvider;

public class DefaultByteBufferProvider implements ByteBufferProvider {

  public ByteBuffer allocate(int capacity) {
    return ByteBuffer.allocate(capacity);
  }

  public ByteBuffer allocateAtLeast(int initialCapacity) {
    return ByteBuffer.allocate(initialCapacity);
  }

  /**
   * Contents of oldBuffer are not carried over; the result is a new, empty buffer of newCapacity.
   */
  public ByteBuffer reallocate(ByteBuffer oldBuffer, int newCapacity) {
    return ByteBuffer.allocate(newCapacity);
  }

  public void release(ByteBuffer buffer) {
    // noop
  }

  @Override
  public byte[] getByteArray(int length) {
    return new byte[length];
  }

  public void dispose() {
    // noop
  }
}
