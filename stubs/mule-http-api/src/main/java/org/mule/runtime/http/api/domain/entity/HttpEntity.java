// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.entity).
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public interface HttpEntity {
  boolean isStreaming();
  InputStream getContent();
  byte[] getBytes() throws IOException;
  Optional<Long> getBytesLength();
}
