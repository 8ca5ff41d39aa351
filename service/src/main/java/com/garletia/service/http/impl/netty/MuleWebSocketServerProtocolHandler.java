/*
 * Netty's server WebSocket protocol handler, changed so that when it handles close frames itself
 * it also passes a retained copy of each close frame down the pipeline. Later handlers can then
 * report the peer's close code and reason.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.List;

public final class MuleWebSocketServerProtocolHandler extends WebSocketServerProtocolHandler
{

    private final WebSocketServerProtocolConfig serverProtocolConfig;

    public MuleWebSocketServerProtocolHandler(WebSocketServerProtocolConfig serverProtocolConfig)
    {
        super(serverProtocolConfig);
        this.serverProtocolConfig = serverProtocolConfig;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, WebSocketFrame frame, List<Object> out) throws Exception
    {
        if (serverProtocolConfig.handleCloseFrames() && frame instanceof CloseWebSocketFrame)
        {
            // also pass a copy of the close frame on to the next handlers
            out.add(frame.retainedDuplicate());
        }
        super.decode(ctx, frame, out);
    }

    public static WebSocketServerProtocolConfig defaultConfig()
    {
        // With path "/" and starts-with checking, any request path beginning with "/" qualifies,
        // which in practice is every path. Close frames are handled by the protocol handler.
        return WebSocketServerProtocolConfig.newBuilder()
                .websocketPath("/")
                .checkStartsWith(true)
                .handleCloseFrames(true)
                .build();
    }

}
