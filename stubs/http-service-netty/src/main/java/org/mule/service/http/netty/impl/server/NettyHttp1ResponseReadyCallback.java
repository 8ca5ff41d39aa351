// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpHeaderNames.*;
import static io.netty.handler.codec.http.HttpHeaderValues.CLOSE;

import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.handler.codec.http.*;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.*;

/** Writes the whole response at once, with its content length; closes the connection unless kept alive. */
public class NettyHttp1ResponseReadyCallback implements HttpResponseReadyCallback {
  private final ChannelHandlerContext ctx;
  private final HttpRequest request;
  private final Executor executor;

  public NettyHttp1ResponseReadyCallback(ChannelHandlerContext ctx, HttpRequest request, Executor executor) {
    this.ctx = ctx;
    this.request = request;
    this.executor = executor;
  }

  @Override
  public void responseReady(HttpResponse response, ResponseStatusCallback statusCallback) {
    FullHttpResponse nettyResponse;
    try {
      if (ctx.executor().isShuttingDown()) {
        throw new IOException("Server stopped");
      }
      byte[] body = response.getEntity() == null ? new byte[0] : response.getEntity().getBytes();
      HttpResponseStatus status = new HttpResponseStatus(response.getStatusCode(), Objects.toString(response.getReasonPhrase(), ""));
      nettyResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
      for (String name : response.getHeaderNames()) {
        nettyResponse.headers().add(name, response.getHeaderValues(name));
      }
      nettyResponse.headers().remove(TRANSFER_ENCODING).set(CONTENT_LENGTH, body.length);
    } catch (Exception e) {
      executor.execute(() -> statusCallback.responseSendFailure(e));
      ctx.close();
      return;
    }
    boolean keepAlive = !CLOSE.contentEqualsIgnoreCase(String.valueOf(request.getHeaderValue(CONNECTION.toString())))
        && !nettyResponse.headers().containsValue(CONNECTION, CLOSE, true);
    if (!keepAlive) {
      nettyResponse.headers().set(CONNECTION, CLOSE);
    }
    ctx.writeAndFlush(nettyResponse).addListener((ChannelFutureListener) future -> {
      if (!keepAlive || !future.isSuccess()) {
        future.channel().close();
      }
      executor.execute(() -> {
        if (future.isSuccess()) {
          statusCallback.responseSendSuccessfully();
        } else {
          statusCallback.responseSendFailure(future.cause());
        }
      });
    });
  }
}
