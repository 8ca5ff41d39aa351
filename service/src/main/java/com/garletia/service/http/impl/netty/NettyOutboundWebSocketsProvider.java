/*
 * Opens a client WebSocket with a reactor-netty HttpClient that carries every header of the
 * request. The returned future completes with a NettyOutboundWebSocket once the handshake handler
 * runs, or exceptionally if the exchange fails first. Incoming frames other than pongs go to a
 * WebSocketFramesHandler, which passes each message to the callback as a DefaultWebSocketMessage
 * with no request. The close status, or ABNORMAL_CLOSURE when none arrives, is given to the
 * socket. When the frame stream ends in any way, the frames handler is cancelled.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.netty.frame.WebSocketFramesHandler;
import com.garletia.service.http.impl.service.client.ws.DefaultWebSocketMessage;

import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.service.http.netty.impl.client.WebSocketsProvider;

import reactor.core.publisher.SynchronousSink;
import reactor.netty.http.client.HttpClient;

/**
 * Opens client WebSockets with the reactor-netty client: received frames are joined into messages for the callback, and
 * the first frame of a fragmented message is handed to the callback on the given executor.
 */
public class NettyOutboundWebSocketsProvider implements WebSocketsProvider {

  /**
   * Passed unchanged to every frames handler; its get() is never called here, so this class does
   * not build the executor.
   */
  private final LazyValue<ExecutorService> schedulerToHandleNonFinalFrames;

  public NettyOutboundWebSocketsProvider(LazyValue<ExecutorService> schedulerToHandleNonFinalFrames) {
    this.schedulerToHandleNonFinalFrames = schedulerToHandleNonFinalFrames;
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpClient client, HttpRequest request, HttpRequestOptions options,
                                                    String socketId, WebSocketCallback callback) {
    CompletableFuture<WebSocket> future = new CompletableFuture<>();
    // Every value of each header name is copied, so repeated headers are kept.
    client.headers(headers -> request.getHeaderNames().forEach(name -> headers.add(name, request.getHeaderValues(name))))
        .websocket()
        .uri(request.getUri())
        .handle((in, out) -> {
          NettyOutboundWebSocket socket = new NettyOutboundWebSocket(socketId, request.getUri(), out, callback);
          WebSocketFramesHandler framesHandler = new WebSocketFramesHandler(schedulerToHandleNonFinalFrames,
              frame -> callback.onMessage(new DefaultWebSocketMessage(socket, frame.getContent(), null)));
          // A connection lost without a close frame completes empty.
          in.receiveCloseStatus().defaultIfEmpty(WebSocketCloseStatus.ABNORMAL_CLOSURE).subscribe(socket::onClose);
          // The callback learns of the connection before the caller's future completes with the
          // same socket.
          callback.onConnect(socket);
          future.complete(socket);
          // The connection is released once the server stops sending frames.
          return in.receiveFrames()
              .filter(frame -> !(frame instanceof PongWebSocketFrame))
              .handle((WebSocketFrame frame, SynchronousSink<Void> sink) -> {
                try {
                  framesHandler.onFrame(frame);
                } catch (IOException e) {
                  // An IOException turns into an error on the frame stream, which ends it and so
                  // runs the cancellation in doFinally.
                  sink.error(e);
                }
              })
              .doFinally(signal -> cancel(framesHandler));
        })
        .subscribe(null, future::completeExceptionally);
    return future;
  }

  private static void cancel(WebSocketFramesHandler framesHandler) {
    try {
      framesHandler.cancel();
    } catch (IOException e) {
      // The message being read just ends early.
    }
  }
}
