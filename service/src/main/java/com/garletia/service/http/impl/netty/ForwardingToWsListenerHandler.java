/*
 * Sits in a channel pipeline after the WebSocket upgrade and passes frames on to a
 * WebSocketHandler. The constructor builds the inbound socket from the handler's socket ID and
 * calls onConnect at once. If onConnect throws WebSocketConnectionRejectedException, the
 * constructor throws too. Data frames go to a frames handler that delivers messages to the message
 * handler. A close frame triggers onClose at most once, idle events close the socket, and an
 * inactive channel cancels pending frame handling.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.netty.frame.WebSocketFramesHandler;
import com.garletia.service.http.impl.service.client.ws.DefaultWebSocketMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.server.ws.WebSocketConnectionRejectedException;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

public final class ForwardingToWsListenerHandler extends SimpleChannelInboundHandler<WebSocketFrame>
{

    private final WebSocketHandler webSocketHandler;
    private final WebSocketRequest originalRequest;
    private final NettyInboundWebSocket inboundWebSocket;
    private final WebSocketFramesHandler framesHandler;

    public ForwardingToWsListenerHandler(WebSocketHandler webSocketHandler, WebSocketRequest request,
                                         ChannelHandlerContext ctx, LazyValue<ExecutorService> schedulerToHandleNonFinalFrames)
            throws WebSocketConnectionRejectedException
    {
        this.webSocketHandler = webSocketHandler;
        // The ID is computed first because the socket is created with it.
        final var socketId = this.webSocketHandler.getConnectionHandler().getSocketId(request);
        this.inboundWebSocket = new NettyInboundWebSocket(socketId, request, ctx, this.webSocketHandler);
        this.originalRequest = request;
        // The socket must exist before onConnect receives it. The frames handler is created only
        // after onConnect returns, so a rejected connection never gets one.
        webSocketHandler.getConnectionHandler().onConnect(inboundWebSocket, request);
        this.framesHandler = getFramesHandler(schedulerToHandleNonFinalFrames);
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) throws Exception
    {
        if (evt instanceof IdleStateEvent)
        {
            // IdleStateEvent comes from an idle-state handler earlier in the pipeline. The socket
            // is closed with a normal-closure code and the reason "Timeout".
            inboundWebSocket.close(WebSocketCloseCode.NORMAL_CLOSURE, "Timeout");
        }
        else
        {
            // Any other user event goes on to the next handler unchanged.
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame webSocketFrame) throws IOException
    {
        // Close frames reach here only because the protocol handler passes on a retained copy;
        // they are reported to the listener unless they answer this end's own close, and any
        // pending fragments are dropped.
        if (webSocketFrame instanceof CloseWebSocketFrame closeFrame)
        {
            // The socket's closed flag makes the callback fire at most once, even if another close
            // arrives later.
            if (inboundWebSocket.closed.compareAndSet(false, true))
            {
                this.webSocketHandler.getConnectionHandler()
                        .onClose(inboundWebSocket, originalRequest, WebSocketCloseCode.fromProtocolCode(closeFrame.statusCode()),
                                closeFrame.reasonText());
            }
            // Runs whether or not the callback fired. SimpleChannelInboundHandler releases each
            // frame once channelRead0 returns, and that release balances the retained close-frame
            // copy.
            framesHandler.cancel();
            return;
        }

        framesHandler.onFrame(webSocketFrame);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception
    {
        // Cancels pending fragments before the event is passed on, so nothing is left buffered for
        // a dead channel.
        framesHandler.cancel();
        ctx.fireChannelInactive();
    }

    private WebSocketFramesHandler getFramesHandler(LazyValue<ExecutorService> schedulerToHandleNonFinal)
    {
        // Non-final frames are handled on the lazily created executor. Each delivered message
        // carries the frame's content, this inbound socket and the original upgrade request.
        return new WebSocketFramesHandler(schedulerToHandleNonFinal,
                firstFrame -> webSocketHandler.getMessageHandler()
                        .onMessage(new DefaultWebSocketMessage(inboundWebSocket, firstFrame.getContent(), originalRequest)));
    }

}
