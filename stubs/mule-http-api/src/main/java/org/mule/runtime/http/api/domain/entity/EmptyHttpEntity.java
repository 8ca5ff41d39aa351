// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.entity).
package org.mule.runtime.http.api.domain.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Optional;

public final class EmptyHttpEntity implements HttpEntity {
  private static final EmptyHttpEntity INSTANCE = new EmptyHttpEntity();
  private static final byte[] NO_BYTES = new byte[0];
  private EmptyHttpEntity() {}
  public static EmptyHttpEntity getInstance() { return INSTANCE; }
  @Override
  public boolean isStreaming() { return false; }
  @Override
  public InputStream getContent() { return new ByteArrayInputStream(NO_BYTES); }
  @Override
  public byte[] getBytes() { return NO_BYTES; }
  @Override
  public Optional<Long> getBytesLength() { return Optional.of(0L); }
}
