/*
 * Checks how EENettyHttpClientConnectionManager parses its comma-separated host list, and that the
 * resolver from DisableRoundRobinAwareResolverGroup.newResolver sends listed hosts to one resolver
 * and the rest to another. The two fixed resolvers return the same addresses in opposite order, so
 * the order of each result tells which resolver served it, and an empty one shows that a
 * resolution failure is passed through.
 */
package com.garletia.service.http.impl.netty;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.resolver.InetNameResolver;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class DisableRoundRobinAwareResolverGroupTest {

  @Test
  void disabledHostsPropertyIsParsedIntoHostNames() {
    assertEquals(Set.of(), EENettyHttpClientConnectionManager.parseDisabledRoundRobinHosts(null));
    assertEquals(Set.of(), EENettyHttpClientConnectionManager.parseDisabledRoundRobinHosts("  "));
    // null and blank input give no hosts; spaces and empty entries are dropped and the repeated
    // a.com appears once.
    assertEquals(Set.of("a.com", "b.com"), EENettyHttpClientConnectionManager.parseDisabledRoundRobinHosts(" a.com, ,b.com,a.com"));
  }

  @Test
  void listedHostsKeepTheNaturalOrderOthersRotate() throws Exception {
    InetAddress a = InetAddress.getByName("127.0.0.1");
    InetAddress b = InetAddress.getByName("127.0.0.2");
    InetNameResolver resolver =
        DisableRoundRobinAwareResolverGroup.newResolver(ImmediateEventExecutor.INSTANCE, fixed(a, b), fixed(b, a), Set.of("listed"));
    assertEquals(List.of(a, b), resolver.resolveAll("listed").get(5, SECONDS));
    assertEquals(List.of(b, a), resolver.resolveAll("other").get(5, SECONDS));

    // The resolver for other hosts has no addresses here, so its UnknownHostException must come
    // back as the cause of the failed future.
    InetNameResolver failing = DisableRoundRobinAwareResolverGroup.newResolver(ImmediateEventExecutor.INSTANCE, fixed(a), fixed(), Set.of());
    ExecutionException e = assertThrows(ExecutionException.class, () -> failing.resolveAll("other").get(5, SECONDS));
    assertInstanceOf(UnknownHostException.class, e.getCause());
  }

  /** Always answers the given addresses in this order; none means an unknown host. */
  private static InetNameResolver fixed(InetAddress... addresses) {
    // The immediate executor completes each promise on the calling thread, so get returns without
    // waiting.
    return new InetNameResolver(ImmediateEventExecutor.INSTANCE) {

      @Override
      protected void doResolve(String host, Promise<InetAddress> promise) {
        promise.setSuccess(addresses[0]);
      }

      @Override
      protected void doResolveAll(String host, Promise<List<InetAddress>> promise) {
        if (addresses.length == 0) {
          promise.setFailure(new UnknownHostException(host));
        } else {
          promise.setSuccess(List.of(addresses));
        }
      }
    };
  }
}
