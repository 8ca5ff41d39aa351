/*
 * Supplies DNS address resolvers that rotate through a host's addresses for every host except
 * those in a fixed set. Hosts in the set get their addresses in the order the underlying resolver
 * returns them. For each event loop, newAddressResolver wraps the group's delegate resolver in a
 * conditional resolver. On each lookup, that resolver picks the delegate itself or a round-robin
 * wrapper around the same delegate, then copies the outcome into the caller's promise.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.EventLoop;
import io.netty.resolver.AddressResolver;
import io.netty.resolver.InetNameResolver;
import io.netty.resolver.NameResolver;
import io.netty.resolver.RoundRobinInetAddressResolver;
import io.netty.resolver.dns.DnsAddressResolverGroup;
import io.netty.resolver.dns.DnsNameResolverBuilder;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;
import io.netty.util.concurrent.Promise;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

/**
 * This is a variant of {@link DnsAddressResolverGroup} which allows never applying a {@link io.netty.resolver.RoundRobinInetAddressResolver}
 * to the specified hosts.
 * <p>
 * The difference with {@link DnsAddressResolverGroup} is that {@link #newAddressResolver(EventLoop, NameResolver)} allows
 * depending on the host name to choose if a {@link io.netty.resolver.RoundRobinInetAddressResolver} will be applied.
 */
public final class DisableRoundRobinAwareResolverGroup extends DnsAddressResolverGroup
{

    /**
     * Copied at construction, so later changes to the caller's set have no effect. Set.copyOf
     * throws NullPointerException for a null set or a null element.
     */
    private final Set<String> disabledHosts;

    public DisableRoundRobinAwareResolverGroup(DnsNameResolverBuilder dnsResolverBuilder, Set<String> disabledHosts)
    {
        super(dnsResolverBuilder);
        this.disabledHosts = Set.copyOf(disabledHosts);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected AddressResolver<InetSocketAddress> newAddressResolver(EventLoop eventLoop, NameResolver<InetAddress> resolver)
    {
        // The cast to an address resolver comes from InetNameResolver.asAddressResolver, which
        // resolves an InetSocketAddress by resolving its host name.
        return newResolver(eventLoop, resolver, disabledHosts).asAddressResolver();
    }

    /**
     * Both paths query the same delegate, because the rotating resolver wraps it. Only the order
     * of the returned addresses differs between hosts.
     */
    static InetNameResolver newResolver(EventExecutor executor, NameResolver<InetAddress> delegate, Set<String> disabledHosts)
    {
        return newResolver(executor,
                           delegate,
                           new RoundRobinInetAddressResolver(executor, delegate),
                           disabledHosts);
    }

    /**
     * This overload takes both resolvers separately, so the two paths can be supplied
     * independently of each other.
     */
    static InetNameResolver newResolver(EventExecutor executor,
                                        NameResolver<InetAddress> naturalOrderResolver,
                                        NameResolver<InetAddress> rotatingResolver,
                                        Set<String> disabledHosts)
    {

        return new ConditionalRoundRobinInetAddressResolver(executor, naturalOrderResolver, rotatingResolver, disabledHosts);
    }

    private static final class ConditionalRoundRobinInetAddressResolver extends InetNameResolver
    {
        private final NameResolver<InetAddress> naturalOrderResolver;
        private final NameResolver<InetAddress> rotatingResolver;
        private final Set<String> disabledHosts;

        ConditionalRoundRobinInetAddressResolver(EventExecutor executor,
                                                 NameResolver<InetAddress> naturalOrderResolver,
                                                 NameResolver<InetAddress> rotatingResolver,
                                                 Set<String> disabledHosts)
        {
            super(executor);
            this.naturalOrderResolver = naturalOrderResolver;
            this.rotatingResolver = rotatingResolver;
            this.disabledHosts = disabledHosts;
        }

        /**
         * Single-address lookups use the same choice of resolver as full lookups.
         */
        @Override
        protected void doResolve(String inetHost, Promise<InetAddress> promise)
        {
            resolverFor(inetHost).resolve(inetHost).addListener(complete(promise));
        }

        @Override
        protected void doResolveAll(String inetHost, Promise<List<InetAddress>> promise)
        {
            resolverFor(inetHost).resolveAll(inetHost).addListener(complete(promise));
        }

        private NameResolver<InetAddress> resolverFor(String inetHost)
        {
            // Matches the exact host string. With "example.com" in the set, "EXAMPLE.com" still
            // goes to the rotating resolver.
            return disabledHosts.contains(inetHost) ? naturalOrderResolver : rotatingResolver;
        }

        private static <T> FutureListener<T> complete(Promise<T> promise)
        {
            return future -> complete(future, promise);
        }

        /**
         * Copies the outcome of the chosen resolver's future into the promise given by
         * InetNameResolver. Without this step the caller's lookup would never complete.
         */
        @SuppressWarnings("unchecked")
        private static <T> void complete(Future<T> future, Promise<T> promise)
        {
            if (future.isSuccess())
            {
                promise.setSuccess(future.getNow());
            }
            else
            {
                promise.setFailure(future.cause());
            }
        }

        @Override
        public void close()
        {
            rotatingResolver.close();
        }
    }
}
