// Stand-in module descriptor for the host's org.mule.service.http.netty module.
module org.mule.service.http.netty {
  requires transitive org.mule.runtime.http.api; requires transitive reactor.netty.http; requires transitive reactor.netty.core; requires transitive io.netty.codec.http; requires transitive io.netty.codec; requires transitive io.netty.handler; requires transitive io.netty.transport; requires transitive io.netty.buffer; requires transitive io.netty.common; requires transitive io.netty.resolver.dns; requires transitive io.netty.resolver; requires org.slf4j;
  requires reactor.core; requires org.reactivestreams;

  exports org.mule.service.http.netty.impl.client;
  exports org.mule.service.http.netty.impl.message;
  exports org.mule.service.http.netty.impl.server;
  exports org.mule.service.http.netty.impl.server.util;
  exports org.mule.service.http.netty.impl.service;
  exports org.mule.service.http.netty.impl.streaming;
}
