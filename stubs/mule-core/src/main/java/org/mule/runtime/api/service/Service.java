// Stand-in for the host runtime's API (org.mule.runtime.api.service).
package org.mule.runtime.api.service;

public interface Service {}
