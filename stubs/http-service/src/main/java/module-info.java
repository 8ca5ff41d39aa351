// Stand-in module descriptor for the host's org.mule.service.http module.
module org.mule.service.http {
  requires transitive org.mule.runtime.http.api; requires transitive grizzly.framework; requires transitive grizzly.http; requires transitive grizzly.http.client; requires transitive grizzly.websockets; requires org.slf4j;

  exports org.mule.service.http.impl.provider;
  exports org.mule.service.http.impl.config;
  exports org.mule.service.http.impl.service.client;
  exports org.mule.service.http.impl.service.server;
  exports org.mule.service.http.impl.service.server.grizzly;
}
