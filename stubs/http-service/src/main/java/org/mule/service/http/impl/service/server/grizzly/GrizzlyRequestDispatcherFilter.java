// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.server.grizzly;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.EmptyCompletionHandler;
import org.glassfish.grizzly.WriteResult;
import org.glassfish.grizzly.filterchain.*;
import org.glassfish.grizzly.http.*;
import org.glassfish.grizzly.memory.Buffers;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.*;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.request.*;
import org.mule.runtime.http.api.server.*;
import org.mule.service.http.impl.service.server.HttpListenerRegistry;

/** Last filter: aggregates a request, runs its handler on the server's executor, writes the response. */
class GrizzlyRequestDispatcherFilter extends BaseFilter {
  private static final ResponseStatusCallback NOOP = new ResponseStatusCallback() {
    public void responseSendFailure(Throwable t) {}
    public void responseSendSuccessfully() {}
  };
  private final HttpListenerRegistry registry;
  private final ExecutorProvider executors;

  GrizzlyRequestDispatcherFilter(HttpListenerRegistry registry, ExecutorProvider executors) {
    this.registry = registry;
    this.executors = executors;
  }

  @Override
  public NextAction handleRead(FilterChainContext ctx) throws IOException {
    if (!(ctx.getMessage() instanceof HttpContent)) {
      return ctx.getStopAction();
    }
    HttpContent content = ctx.getMessage();
    if (!content.isLast() && !content.getHttpHeader().isUpgrade()) {
      return ctx.getStopAction(content);
    }
    HttpRequestPacket packet = (HttpRequestPacket) content.getHttpHeader();
    Buffer buffer = content.getContent();
    // The whole body is held in memory before the handler runs, while the Mule HTTP service can
    // hand larger bodies to the handler as a stream.
    byte[] body = new byte[buffer.remaining()];
    buffer.get(body);
    InetSocketAddress local = (InetSocketAddress) ctx.getConnection().getLocalAddress();
    InetSocketAddress remote = (InetSocketAddress) ctx.getConnection().getPeerAddress();
    ServerAddress address = new ServerAddress(local.getAddress().getHostAddress(), local.getPort());
    String host = packet.getHeader("Host");
    String query = packet.getQueryString();
    HttpRequestBuilder builder = HttpRequest.builder().method(packet.getMethod().getMethodString())
        .uri("http://" + (host != null ? host : address) + packet.getRequestURI() + (query != null ? "?" + query : ""))
        .entity(new ByteArrayHttpEntity(body));
    for (String name : packet.getHeaders().names()) {
      packet.getHeaders().values(name).forEach(value -> builder.addHeader(name, value));
    }
    HttpRequest request = builder.build();
    HttpRequestContext context = new HttpRequestContext() {
      public HttpRequest getRequest() { return request; }
      public ClientConnection getClientConnection() { return () -> remote; }
      public ServerConnection getServerConnection() { return () -> local; }
      // The scheme is always http in this stub, even behind TLS, while the Mule HTTP service
      // reports https for secure listeners.
      public String getScheme() { return "http"; }
    };
    ctx.suspend();
    try {
      executors.getExecutor(address).execute(() -> {
        try {
          registry.getRequestHandler(address, request)
              .handleRequest(context, (response, callback) -> write(ctx, packet, response, true, callback));
        } catch (RuntimeException e) {
          write(ctx, packet, HttpResponse.builder().statusCode(500).build(), false, NOOP);
        }
      });
    } catch (RuntimeException e) {
      // No running executor for the address.
      write(ctx, packet, HttpResponse.builder().statusCode(503).build(), false, NOOP);
    }
    return ctx.getSuspendAction();
  }

  private void write(FilterChainContext ctx, HttpRequestPacket packet, HttpResponse response, boolean keepAlive,
                     ResponseStatusCallback callback) {
    HttpResponsePacket res = packet.getResponse();
    try {
      res.setStatus(response.getStatusCode());
      res.setReasonPhrase(response.getReasonPhrase());
      for (String name : response.getHeaderNames()) {
        if (!name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")) {
          response.getHeaderValues(name).forEach(value -> res.addHeader(name, value));
        }
      }
      if (!keepAlive) {
        res.setHeader("Connection", "close");
      }
      byte[] body = response.getEntity().getBytes();
      res.setContentLength(body.length);
      ctx.write(res.httpContentBuilder().content(Buffers.wrap(ctx.getMemoryManager(), body)).last(true).build(),
                new EmptyCompletionHandler<WriteResult>() {
                  public void completed(WriteResult result) { callback.responseSendSuccessfully(); }
                  public void failed(Throwable t) { callback.responseSendFailure(t); }
                });
      ctx.notifyDownstream(HttpServerFilter.RESPONSE_COMPLETE_EVENT);
    } catch (IOException | RuntimeException e) {
      ctx.getConnection().closeSilently();
      callback.responseSendFailure(e);
    } finally {
      ctx.resume(ctx.getStopAction());
    }
  }
}
