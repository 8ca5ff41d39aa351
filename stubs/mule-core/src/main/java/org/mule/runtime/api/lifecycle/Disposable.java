// Stand-in for the host runtime's API (org.mule.runtime.api.lifecycle).
package org.mule.runtime.api.lifecycle;

public interface Disposable {
  void dispose();
}
