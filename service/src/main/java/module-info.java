/**
 * Declares the module and its dependencies on the Mule HTTP API and services, Grizzly, Netty,
 * Reactor Netty and common utility libraries. It exposes the provider package only to the Mule
 * service runtime, and the service package only reflectively to Mule core.
 */
module com.garletia.mule.service.http.ee
{
    requires org.mule.runtime.http.api;
    requires org.mule.service.http;
    requires org.mule.runtime.core;
    requires org.mule.service.http.netty;

    requires grizzly.framework;
    requires grizzly.http;
    requires grizzly.http.client;

    requires grizzly.websockets;

    requires io.netty.buffer;
    requires io.netty.codec.http;
    requires io.netty.common;
    requires io.netty.handler;
    requires io.netty.resolver;
    requires io.netty.resolver.dns;
    requires io.netty.transport;

    requires reactor.core;
    requires reactor.netty.http;
    requires reactor.netty.core;
    requires org.reactivestreams;

    requires org.slf4j;
    requires org.apache.commons.io;
    requires org.apache.commons.lang3;
    requires jakarta.inject;

    // Exporting grants compile-time and public access, and opening grants reflective access
    // including private members. Both are granted only to the named module.
    exports com.garletia.service.http.impl.provider to org.mule.runtime.service;
    opens com.garletia.service.http.impl.provider to org.mule.runtime.service;

    // Opened but not exported, so Mule core can reach this package only reflectively at runtime.
    opens com.garletia.service.http.impl.service to org.mule.runtime.core;
}
