// Stand-in module descriptor for the host's org.mule.runtime.core module.
module org.mule.runtime.core {
  exports org.mule.api.annotation;
  exports org.mule.runtime.api.config;
  exports org.mule.runtime.api.exception;
  exports org.mule.runtime.api.i18n;
  exports org.mule.runtime.api.lifecycle;
  exports org.mule.runtime.api.memory.provider;
  exports org.mule.runtime.api.metadata;
  exports org.mule.runtime.api.retry.policy;
  exports org.mule.runtime.api.scheduler;
  exports org.mule.runtime.api.service;
  exports org.mule.runtime.api.util;
  exports org.mule.runtime.api.util.concurrent;
  exports org.mule.runtime.core.api.retry.policy;
  exports org.mule.runtime.core.host;
}
