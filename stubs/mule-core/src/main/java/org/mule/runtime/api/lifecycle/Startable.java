// Stand-in for the host runtime's API (org.mule.runtime.api.lifecycle).
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Startable {
  void start() throws MuleException;
}
