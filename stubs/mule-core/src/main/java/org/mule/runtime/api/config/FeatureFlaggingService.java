// Stand-in for the host runtime's API (org.mule.runtime.api.config).
package org.mule.runtime.api.config;

public interface FeatureFlaggingService {}
