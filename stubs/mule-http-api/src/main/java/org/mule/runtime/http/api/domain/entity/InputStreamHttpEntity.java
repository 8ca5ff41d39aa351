// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.entity).
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;

/** Streamed content: can be read once. */
public class InputStreamHttpEntity implements HttpEntity {
  private final InputStream content;
  public InputStreamHttpEntity(InputStream content) { this.content = content; }
  @Override
  public byte[] getBytes() throws IOException { return content.readAllBytes(); }
}
