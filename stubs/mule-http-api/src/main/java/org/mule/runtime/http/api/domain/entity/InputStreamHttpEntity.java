// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.entity).
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/** Streamed content: can be read once. */
public class InputStreamHttpEntity implements HttpEntity {
  private final InputStream content;
  private final Long length;
  public InputStreamHttpEntity(InputStream content) { this(content, null); }
  public InputStreamHttpEntity(InputStream content, Long length) { this.content = content; this.length = length; }
  @Override
  public boolean isStreaming() { return true; }
  @Override
  public InputStream getContent() { return content; }
  @Override
  public byte[] getBytes() throws IOException { return content.readAllBytes(); }
  @Override
  public Optional<Long> getBytesLength() { return Optional.ofNullable(length); }
}
