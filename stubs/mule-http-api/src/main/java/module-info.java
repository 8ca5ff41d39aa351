// Stand-in module descriptor for the host's org.mule.runtime.http.api module.
module org.mule.runtime.http.api {
  requires transitive org.mule.runtime.core;

  exports org.mule.runtime.http.api;
  exports org.mule.runtime.http.api.client;
  exports org.mule.runtime.http.api.client.proxy;
  exports org.mule.runtime.http.api.client.ws;
  exports org.mule.runtime.http.api.domain.entity;
  exports org.mule.runtime.http.api.domain.message;
  exports org.mule.runtime.http.api.domain.message.request;
  exports org.mule.runtime.http.api.domain.message.response;
  exports org.mule.runtime.http.api.domain.request;
  exports org.mule.runtime.http.api.exception;
  exports org.mule.runtime.http.api.server;
  exports org.mule.runtime.http.api.server.ws;
  exports org.mule.runtime.http.api.tcp;
  exports org.mule.runtime.http.api.utils;
  exports org.mule.runtime.http.api.ws;
  exports org.mule.runtime.http.api.ws.exception;
}
