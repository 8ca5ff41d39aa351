/*
 * Wires the Netty HTTP service to this package's server and client connection managers, both built
 * on the same scheduler service, and supplies a Grizzly-based broadcaster for WebSockets.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.service.ws.GrizzlyWebSocketBroadcaster;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;
import org.mule.service.http.netty.impl.service.NettyHttpServiceImplementation;

public class EENettyHttpServiceImplementation extends NettyHttpServiceImplementation
{
    public EENettyHttpServiceImplementation(SchedulerService schedulerService)
    {
        super(schedulerService,
              new EENettyHttpServerConnectionManager(schedulerService),
              new EENettyHttpClientConnectionManager(schedulerService)
        );
    }

    @Override
    public WebSocketBroadcaster newWebSocketBroadcaster()
    {
        // Each call returns a new broadcaster; none is shared between callers.
        return new GrizzlyWebSocketBroadcaster();
    }
}
