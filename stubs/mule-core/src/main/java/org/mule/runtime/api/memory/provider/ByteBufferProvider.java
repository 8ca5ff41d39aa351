// Stand-in for the host runtime's API (org.mule.runtime.api.memory.provider).
package org.mule.runtime.api.memory.provider;

public interface ByteBufferProvider {
  byte[] getByteArray(int length);
}
