// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.entity).
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;

public interface HttpEntity {
  byte[] getBytes() throws IOException;
}
