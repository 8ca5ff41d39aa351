// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.entity).
package org.mule.runtime.http.api.domain.entity;

public final class EmptyHttpEntity implements HttpEntity {
  private static final EmptyHttpEntity INSTANCE = new EmptyHttpEntity();
  private static final byte[] NO_BYTES = new byte[0];
  private EmptyHttpEntity() {}
  public static EmptyHttpEntity getInstance() { return INSTANCE; }
  @Override
  public byte[] getBytes() { return NO_BYTES; }
}
