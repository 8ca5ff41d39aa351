package com.garletia.service.http.impl.netty;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.service.http.netty.impl.client.HttpClientConnectionManager;
import org.mule.service.http.netty.impl.client.NettyHttpClient;

public class EENettyHttpClientConnectionManager extends HttpClientConnectionManager
{
    /**
     * Comma-separated list of hosts for which DNS round robin is turned off.
     */
    private static final String DISABLE_ROUND_ROBIN_PROPERTY = "mule.http.disableRoundRobin";
    private final SchedulerService schedulerService;

    /**
     * Created lazily on the first WebSocket client use, for all clients; stays null if no client ever opens one.
     */
    private Scheduler workersScheduler;

    public EENettyHttpClientConnectionManager(SchedulerService schedulerService)
    {
        super(schedulerService);
        this.schedulerService = schedulerService;
    }


    @Override
    protected NettyHttpClient.Builder enrichClientBuilder(NettyHttpClient.Builder builder, HttpClientConfiguration configuration)
    {
        // The property is read each time a client is built, so a change applies to clients built
        // afterwards.
        final var disabledHosts = parseDisabledRoundRobinHosts(System.getProperty(DISABLE_ROUND_ROBIN_PROPERTY));
        return builder.withDnsResolverGroupFactory(dnsResolverBuilder -> new DisableRoundRobinAwareResolverGroup(dnsResolverBuilder, disabledHosts))
                .withWebSocketsProvider(new NettyOutboundWebSocketsProvider(lazyIoScheduler()));
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Only stopped if it was ever created, and cleared so a second dispose does nothing.
        if (workersScheduler != null)
        {
            workersScheduler.stop();
            workersScheduler = null;
        }
    }

    private LazyValue<ExecutorService> lazyIoScheduler()
    {
        return new LazyValue<>(() -> {
            // The scheduler is stored in the field as a side effect so dispose can stop it.
            synchronized (this)
            {
                if (workersScheduler == null)
                {
                    workersScheduler = schedulerService.ioScheduler(SchedulerConfig.config().withName("WebSocketClientWorkers"));
                }
                return workersScheduler;
            }
        });
    }

    /**
     * Parses the value of {@link EENettyHttpClientConnectionManager#DISABLE_ROUND_ROBIN_PROPERTY} and returns
     * an unmodifiable version of it. If the system property is empty or blank, an empty set is returned
     *
     * @param rawPropertyValue the value of the system property {@link EENettyHttpClientConnectionManager#DISABLE_ROUND_ROBIN_PROPERTY}
     * @return an unmodifiable set with the disabled hosts
     */
    static Set<String> parseDisabledRoundRobinHosts(String rawPropertyValue)
    {
        // A blank but non-empty value such as "  " still reaches split and ends up as an empty set
        // after the filter below.
        if (rawPropertyValue == null || rawPropertyValue.isEmpty())
        {
            return Set.of();
        }
        // Example: " a.com, ,b.com,a.com" gives {"a.com", "b.com"}; blanks are dropped and
        // duplicates collapse.
        return Arrays.stream(rawPropertyValue.split(","))
                .map(String::trim)
                .filter(host -> !host.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }

}
