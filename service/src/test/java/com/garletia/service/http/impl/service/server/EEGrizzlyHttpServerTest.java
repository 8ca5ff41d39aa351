/*
 * Runs a Grizzly HTTP server from a WebSocketLoopback's Grizzly service on a free local port. It
 * checks plain request routing, release of the port after stop, WebSocket upgrades with message
 * exchange and close reasons, refusal of upgrades on stopped, unknown or rejecting handlers, and
 * the idle timeout. Clients are opened through the loopback, so client-side events land in its
 * closed and received queues, while server-side events land in serverSockets, serverReceived and
 * serverClosed. Each test gets a new server in start; the first test stops, disposes and replaces
 * it.
 */
package com.garletia.service.http.impl.service.server;

import static com.garletia.service.http.impl.service.ws.WebSocketLoopback.bytes;
import static com.garletia.service.http.impl.service.ws.WebSocketLoopback.content;
import static com.garletia.service.http.impl.service.ws.WebSocketLoopback.next;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.api.metadata.MediaType.BINARY;
import static org.mule.runtime.api.metadata.MediaType.TEXT;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.NORMAL_CLOSURE;

import com.garletia.service.http.impl.service.ws.WebSocketLoopback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.exception.InvalidStatusCodeException;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.RequestHandler;
import org.mule.runtime.http.api.server.ResponseStatusCallback;
import org.mule.runtime.http.api.server.ws.*;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

class EEGrizzlyHttpServerTest {

  private WebSocketLoopback loopback;
  private HttpServer server;
  private int port;

  @BeforeEach
  void start() throws Exception {
    loopback = new WebSocketLoopback();
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = newServer();
  }

  @AfterEach
  void stop() throws Exception {
    // The first test may already have stopped the current server.
    if (!server.isStopped()) {
      server.stop();
    }
    server.dispose();
    loopback.close();
  }

  @Test
  void answersRegisteredPathsAndFreesThePortOnStopAndItsHandlersOnDispose() throws Exception {
    // Only GET on /hello is registered, so /other gets a 404.
    server.addRequestHandler(List.of("GET"), "/hello", answering("A"));
    server.start();
    assertEquals("A", body(get("/hello")));
    assertEquals(404, get("/other").getResponseCode());

    server.stop();
    // The port is released once the selector drops the closed channel.
    for (int attempt = 0; !free(port); attempt++) {
      assertTrue(attempt < 50);
      Thread.sleep(100);
    }
    // A new server on the same port with a catch-all path shows the port is usable again and that
    // it answers with its own handler.
    server.dispose();
    server = newServer();
    server.addRequestHandler("/*", answering("A2"));
    server.start();
    assertEquals("A2", body(get("/hello")));
  }

  @Test
  void inboundSocketConnectsExchangesMessagesAndCloses() throws Exception {
    server.addWebSocketHandler(loopback);
    server.start();
    WebSocket client = loopback.open("ws://127.0.0.1:" + port + "/ws", "out");
    WebSocket inbound = next(loopback.serverSockets);
    // Inbound ids come from the loopback's getSocketId, which returns "in" for every request.
    assertEquals("in", inbound.getId());

    client.send(content("hello".getBytes(), TEXT).getValue(), TEXT).get(5, SECONDS);
    TypedValue<byte[]> text = next(loopback.serverReceived);
    assertEquals("hello", new String(text.getValue()));
    assertEquals(TEXT, text.getDataType().getMediaType());
    // 20 KB with only the last byte set, so the comparison catches a lost or misplaced tail.
    byte[] large = new byte[20 * 1024];
    large[20 * 1024 - 1] = 7;
    client.send(content(large, BINARY).getValue(), BINARY).get(5, SECONDS);
    TypedValue<byte[]> binary = next(loopback.serverReceived);
    assertArrayEquals(large, binary.getValue());
    assertEquals(BINARY, binary.getDataType().getMediaType());

    inbound.send(content("pong".getBytes(), TEXT).getValue(), TEXT).get(5, SECONDS);
    assertEquals("pong", new String(bytes(next(loopback.received)).getValue()));

    inbound.close(NORMAL_CLOSURE, "bye").get(5, SECONDS);
    // The client's own answer may reach its callback first, with the same code and no reason.
    assertTrue(next(loopback.closed).startsWith("NORMAL_CLOSURE"));
    assertEquals("NORMAL_CLOSURE bye", next(loopback.serverClosed));

    // A socket closed by the client delivers the client's code and reason to the server-side
    // handler.
    loopback.open("ws://127.0.0.1:" + port + "/ws", "out").close(NORMAL_CLOSURE, "done").get(5, SECONDS);
    assertEquals("NORMAL_CLOSURE done", next(loopback.serverClosed));
    // A raw handshake whose socket is then closed without a close frame; next waits for the
    // upgrade before the try block closes it, and the server reports ENDPOINT_GOING_DOWN with its
    // own reason.
    try (Socket dropped = new Socket("127.0.0.1", port)) {
      dropped.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
      next(loopback.serverSockets);
    }
    assertEquals("ENDPOINT_GOING_DOWN Close detected on connection", next(loopback.serverClosed));
  }

  @Test
  void upgradesOnlyOnAStartedHandlersPathWhenTheConnectionIsAccepted() throws Exception {
    // Stopping the registration returned by addWebSocketHandler makes /ws answer like the
    // unregistered /none with 404, while /reject fails with 403 because its onConnect throws
    // WebSocketConnectionRejectedException.
    server.addWebSocketHandler(loopback).stop();
    server.addWebSocketHandler(handler("/reject", -1));
    server.start();
    for (String path : new String[] {"/ws", "/none", "/reject"}) {
      ExecutionException failure =
          assertThrows(ExecutionException.class, () -> loopback.open("ws://127.0.0.1:" + port + path, "out"));
      assertEquals(path.equals("/reject") ? 403 : 404,
                   assertInstanceOf(InvalidStatusCodeException.class, failure.getCause()).getStatusCode());
    }
  }

  @Test
  void idleSocketClosesWithTimeout() throws Exception {
    // No message is sent, so once the 300 given as the idle timeout passes, the server closes the
    // socket with NORMAL_CLOSURE and the reason Timeout.
    server.addWebSocketHandler(handler("/idle", 300));
    server.start();
    loopback.open("ws://127.0.0.1:" + port + "/idle", "out");
    assertEquals("NORMAL_CLOSURE Timeout", next(loopback.serverClosed));
  }

  /**
   * The handler uses its path as the socket id and rejects the connection only on /reject. Like
   * the loopback's own /ws handler, it sends messages and closes to the loopback's queues.
   */
  private WebSocketHandler handler(String path, long idleTimeout) {
    return new WebSocketHandler() {

      public String getPath() {
        return path;
      }

      public long getIdleSocketTimeoutMills() {
        return idleTimeout;
      }

      public WebSocketMessageHandler getMessageHandler() {
        return loopback.getMessageHandler();
      }

      public WebSocketConnectionHandler getConnectionHandler() {
        return new WebSocketConnectionHandler() {

          public String getSocketId(WebSocketRequest request) {
            return path;
          }

          public void onConnect(WebSocket socket, WebSocketRequest request) throws WebSocketConnectionRejectedException {
            if (path.equals("/reject")) {
              throw new WebSocketConnectionRejectedException("rejected");
            }
          }

          public void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode code, String reason) {
            loopback.onClose(socket, request, code, reason);
          }
        };
      }
    };
  }

  /**
   * Created from the loopback's Grizzly service on the same host and port each time, so a
   * replacement server needs the port the old one held.
   */
  private HttpServer newServer() throws Exception {
    return loopback.grizzly.getServerFactory()
        .create(new HttpServerConfiguration.Builder().setHost("127.0.0.1").setPort(port).setName("grizzly").build());
  }

  private static RequestHandler answering(String answer) {
    return (context, callback) -> callback.responseReady(HttpResponse.builder()
        .entity(new ByteArrayHttpEntity(answer.getBytes())).build(), new ResponseStatusCallback() {

          public void responseSendFailure(Throwable t) {}

          public void responseSendSuccessfully() {}
        });
  }

  /**
   * Asserts 200 before reading, so a wrong status fails with the code rather than with an
   * IOException from getInputStream.
   */
  private static String body(HttpURLConnection connection) throws IOException {
    assertEquals(200, connection.getResponseCode());
    return new String(connection.getInputStream().readAllBytes());
  }

  /**
   * The port counts as free when a new ServerSocket can bind it; that socket is closed at once.
   */
  private static boolean free(int port) {
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private HttpURLConnection get(String path) throws Exception {
    return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
  }
}
