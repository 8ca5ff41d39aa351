// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpHeaderNames.CONNECTION;
import static io.netty.handler.codec.http.HttpHeaderValues.CLOSE;

import io.netty.channel.*;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.*;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.buffer.ByteBufUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.*;

import org.mule.runtime.http.api.server.*;
import org.mule.service.http.netty.impl.message.NettyHttpRequestAdapter;
import org.mule.service.http.netty.impl.server.util.*;

/** Sets up the HTTP/1 pipeline of each accepted connection (no TLS in this stand-in). */
public class AcceptedConnectionChannelInitializer extends ChannelInitializer<SocketChannel> {
  private final HttpListenerRegistry httpListenerRegistry;
  private final HttpServerConfiguration configuration;
  private final ExecutorService ioExecutor;

  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, HttpServerConfiguration configuration,
                                              SslContext sslContext, ExecutorService ioExecutor) {
    this.httpListenerRegistry = httpListenerRegistry;
    this.configuration = configuration;
    this.ioExecutor = ioExecutor;
  }

  @Override
  protected void initChannel(SocketChannel channel) { configureHttp1(channel.pipeline(), null); }

  protected void configureHttp1(ChannelPipeline pipeline, SslHandler sslHandler) {
    pipeline.addLast("HTTP Server Codec", new HttpServerCodec());
    pipeline.addLast("Forward to HTTP Listener", new ForwardingToListenerHandler());
  }

  protected ServerAddress getServerAddress() { return new ServerAddress(configuration.getHost(), configuration.getPort()); }

  /** Gathers one request (head and body) at a time and calls its listener on the io executor. */
  private final class ForwardingToListenerHandler extends ChannelInboundHandlerAdapter {
    private HttpRequest head;
    private ByteArrayOutputStream body;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
      try {
        if (msg instanceof HttpRequest request) {
          if (!HttpUtil.isKeepAlive(request)) {
            request.headers().set(CONNECTION, CLOSE);
          }
          head = request;
          body = new ByteArrayOutputStream();
        }
        if (msg instanceof HttpContent content && head != null) {
          body.writeBytes(ByteBufUtil.getBytes(content.content()));
          if (msg instanceof LastHttpContent) {
            dispatch(ctx, head, body.toByteArray());
            head = null;
            body = null;
          }
        }
      } finally {
        ReferenceCountUtil.release(msg);
      }
    }

    private void dispatch(ChannelHandlerContext ctx, HttpRequest head, byte[] bytes) {
      NettyHttpRequestAdapter request =
          new NettyHttpRequestAdapter(head, getServerAddress(), bytes.length == 0 ? null : new ByteArrayInputStream(bytes));
      NettyHttpRequestContext context = new NettyHttpRequestContext(request, ctx, null);
      RequestHandler handler = httpListenerRegistry.getRequestHandler(request);
      try {
        ioExecutor.execute(() -> handler.handleRequest(context, new NettyHttp1ResponseReadyCallback(ctx, request, ioExecutor)));
      } catch (RejectedExecutionException e) {
        ServiceTemporarilyUnavailableListenerRequestHandler.getInstance()
            .handleRequest(context, new NettyHttp1ResponseReadyCallback(ctx, request, ctx.executor()));
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) { ctx.close(); }
  }
}
