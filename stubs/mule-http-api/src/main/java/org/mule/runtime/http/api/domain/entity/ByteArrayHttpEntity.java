// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.entity).
package org.mule.runtime.http.api.domain.entity;

public class ByteArrayHttpEntity implements HttpEntity {
  private final byte[] content;
  public ByteArrayHttpEntity(byte[] content) { this.content = content; }
  @Override
  public byte[] getBytes() { return content; }
}
