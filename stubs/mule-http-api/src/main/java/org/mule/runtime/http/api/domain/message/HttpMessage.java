// Stand-in for the host runtime's API (org.mule.runtime.http.api.domain.message).
package org.mule.runtime.http.api.domain.message;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.http.api.domain.entity.HttpEntity;

public interface HttpMessage {
  HttpEntity getEntity();
  Collection<String> getHeaderNames();
  /** First value of the header (name ignoring case), or null. */
  String getHeaderValue(String headerName);
  List<String> getHeaderValues(String headerName);
}
