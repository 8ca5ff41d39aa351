/*
 * Presents a netty HTTP request that asked for a WebSocket upgrade as a WebSocketRequest. The
 * scheme and SSL handler are fixed at construction from the channel pipeline. The content type,
 * HTTP version and the server and client connection objects are each built on their first call and
 * kept in fields, so later calls return the same value.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.net.URI;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.request.ClientConnection;
import org.mule.runtime.http.api.domain.request.ServerConnection;
import org.mule.runtime.http.api.server.ServerAddress;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.service.http.netty.impl.message.NettyHttpMessage;
import org.mule.service.http.netty.impl.server.NettyClientConnection;
import org.mule.service.http.netty.impl.server.NettyServerConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyWebSocketRequest extends NettyHttpMessage implements WebSocketRequest  {

    private static final Logger LOGGER = LoggerFactory.getLogger(NettyWebSocketRequest.class);

    private final WebSocketProtocol scheme;
    private final SslHandler sslHandler;
    private final ChannelHandlerContext ctx;
    private String httpVersion;
    private MediaType contentType;
    private NettyServerConnection serverConnection;
    private NettyClientConnection clientConnection;

    public NettyWebSocketRequest(HttpRequest nettyRequest, ServerAddress socketAddress, ChannelHandlerContext ctx) {
        super(nettyRequest, socketAddress);
        this.sslHandler = getSslHandler(ctx);
        this.ctx = ctx;
        // WSS when an SslHandler is in the pipeline when this object is built, WS otherwise; later
        // pipeline changes do not alter the scheme.
        scheme = this.sslHandler != null ? WebSocketProtocol.WSS : WebSocketProtocol.WS;
    }

    private SslHandler getSslHandler(ChannelHandlerContext ctx) {
        return ctx.pipeline().get(SslHandler.class);
    }

    @Override
    protected String getBaseProtocol() {
        // The base protocol comes from the WS or WSS scheme.
        return getScheme().getScheme();
    }

    @Override
    public MediaType getContentType() {
        // Parsed once: a missing header gives MediaType.ANY, and a header that fails to parse is
        // logged at info level and also falls back to ANY, so the field is never null after the
        // first call.
        if (contentType == null) {
            try {
                final String nettyHeader = nettyRequest.headers().get(HttpHeaderNames.CONTENT_TYPE);
                contentType = nettyHeader != null ? MediaType.parse(nettyHeader) : MediaType.ANY;
            } catch (Exception e) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Received inbound WebSocket request at path {} with invalid Content-Type '{}'. Will default to '{}'",
                            this.getPath(), nettyRequest.headers().get(HttpHeaderNames.CONTENT_TYPE),
                            MediaType.ANY.toRfcString());
                }
                contentType = MediaType.ANY;
            }
        }
        return contentType;
    }

    @Override
    public WebSocketProtocol getScheme() {
        return scheme;
    }

    public String getHttpVersion() {
        // The version is cached as text, for example HTTP/1.1 becomes "HTTP_1_1".
        if (httpVersion == null) {
            HttpVersion nettyProtocol = nettyRequest.protocolVersion();
            httpVersion = String.format("HTTP_%d_%d", nettyProtocol.majorVersion(), nettyProtocol.minorVersion());
        }
        return httpVersion;
    }

    @Override
    public URI getRequestUri() {
        return getUri();
    }

    @Override
    public ServerConnection getServerConnection() {
        if (serverConnection == null) {
            // The cast requires the channel's local address to be an InetSocketAddress; any other
            // address type throws ClassCastException here.
            serverConnection = new NettyServerConnection((InetSocketAddress) ctx.channel().localAddress());
        }
        return serverConnection;
    }

    @Override
    public ClientConnection getClientConnection() {
        if (clientConnection == null) {
            // The client connection gets the SslHandler found at construction, which is null for a
            // plain WS request.
            clientConnection = new NettyClientConnection((InetSocketAddress) ctx.channel().remoteAddress(), sslHandler);
        }
        return clientConnection;
    }

    @Override
    public HttpEntity getEntity() {
        // An upgrade request exposes no entity, so callers get null rather than an empty entity.
        return null;
    }
}
