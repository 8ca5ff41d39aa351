// Stand-in for the host runtime's API (org.mule.runtime.core.api.retry.policy).
package org.mule.runtime.core.api.retry.policy;

/** Runs the supplier once: a failure calls onExhausted and fails with errorFunction's result. */
public class NoRetryPolicyTemplate extends SimpleRetryPolicyTemplate {
  public NoRetryPolicyTemplate() { super(0, 0); }
  @Override
  public boolean isEnabled() { return false; }
}
