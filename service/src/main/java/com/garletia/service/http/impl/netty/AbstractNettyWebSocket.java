/*
 * Base class for WebSocket implementations. It keeps a list of group names and converts between
 * raw frame bytes and Netty frame objects through one codec, created the first time it is used.
 * sendFrame(byte[]) decodes the bytes, records whether a fragmented message is still open, and
 * passes the frame to the subclass's sendFrame(WebSocketFrame). toTextFrame and toBinaryFrame read
 * that record to choose between starting a new message and continuing one, so the last frame sent
 * through sendFrame(byte[]) decides the opcode of the next frame encoded.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.netty.frame.FrameCodec;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.ws.WebSocket;

public abstract class AbstractNettyWebSocket implements WebSocket
{

    /**
     * True after a non-final frame has been sent and until a final one is sent. Only
     * sendFrame(byte[]) changes it; encoding a frame does not.
     */
    private boolean isSendingFragmented = false;
    /**
     * A plain list returned as is, so callers see and change the same list. Duplicates are
     * allowed, and List.remove drops only the first match.
     */
    private final List<String> groups;
    private final LazyValue<FrameCodec> frameCodec = new LazyValue<>(FrameCodec::new);

    protected AbstractNettyWebSocket()
    {
        groups = new ArrayList<>();
    }

    @Override
    public List<String> getGroups()
    {
        return groups;
    }

    @Override
    public void addGroup(String group)
    {
        groups.add(group);
    }

    @Override
    public void removeGroup(String group)
    {
        groups.remove(group);
    }

    @Override
    public CompletableFuture<Void> sendFrame(byte[] frameBytes)
    {
        final WebSocketFrame frame = frameCodec.get().decode(frameBytes);
        // Example: toTextFrame("a", false) gives a text frame with FIN clear, and sending those
        // bytes sets the flag. A later toTextFrame("b", true) then gives a continuation frame with
        // FIN set.
        isSendingFragmented = !frame.isFinalFragment();
        return sendFrame(frame);
    }

    @Override
    public byte[] toTextFrame(String data, boolean last)
    {
        // The text is encoded as UTF-8. "First" means no fragmented message is open, and "last"
        // sets the frame's FIN bit.
        return frameCodec.get().encode(asFrame(data.getBytes(StandardCharsets.UTF_8), true, !isSendingFragmented, last));
    }

    @Override
    public byte[] toBinaryFrame(byte[] data, boolean last)
    {
        return frameCodec.get().encode(asFrame(data, false, !isSendingFragmented, last));
    }


    private WebSocketFrame asFrame(byte[] payload, boolean isText, boolean isFirst, boolean isLast) {
        // The buffer's initial and maximum capacity both equal the payload length, so it holds
        // exactly the payload.
        final var byteBuf = ByteBufAllocator.DEFAULT.buffer(payload.length, payload.length).writeBytes(payload);
        if (isFirst)
        {
            if (isText)
            {
                return new TextWebSocketFrame(isLast, 0, byteBuf);
            }
            return new BinaryWebSocketFrame(isLast, 0, byteBuf);
        }
        // Not the first frame of a message: a continuation frame, whether the message is text or
        // binary. The reserved bits are always 0.
        return new ContinuationWebSocketFrame(isLast, 0, byteBuf);
    }

    /**
     * @param frame to be sent
     * @return a future completed when the frame has been sent.
     */
    protected abstract CompletableFuture<Void> sendFrame(WebSocketFrame frame);
}
