/*
 * Exercises the WebSocketBroadcaster of the Grizzly service over its outbound client sockets, and
 * that of the Netty service over its inbound server sockets, both against a WebSocketLoopback. A
 * dynamic proxy placed between two live sockets must reach the error callback without stopping
 * delivery to the socket after it.
 */
package com.garletia.service.http.impl.service.ws;

import static com.garletia.service.http.impl.service.ws.WebSocketLoopback.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static org.mule.runtime.api.metadata.MediaType.BINARY;
import static org.mule.runtime.api.metadata.MediaType.TEXT;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;

class GrizzlyWebSocketBroadcasterTest {

  /**
   * A connected socket whose frames fail.
   */
  private static final WebSocket FAILING = (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(),
      new Class<?>[] {WebSocket.class}, (proxy, method, args) -> switch (method.getName()) {
        // Answered as connected so the broadcaster attempts a send instead of skipping it.
        case "isConnected" -> true;
        case "sendFrame" -> WebSocketUtils.failedFuture(new IOException("broken"));
        case "getId", "toString" -> "failing";
        // Identity equality lets List.equals match the failed entries against this one instance.
        case "equals" -> proxy == args[0];
        default -> null;
      });

  private WebSocketLoopback loopback;

  @BeforeEach
  void start() throws Exception {
    loopback = new WebSocketLoopback();
  }

  @AfterEach
  void stop() throws Exception {
    loopback.close();
  }

  @Test
  void grizzlyServiceBroadcastsThroughOutboundSockets() throws Exception {
    // FAILING sits between the two live sockets, so delivery to the later one shows that a failed
    // send does not end the broadcast.
    List<WebSocket> sockets =
        List.of(loopback.open("127.0.0.1", "/ws", "a"), FAILING, loopback.open("127.0.0.1", "/ws", "b"));
    assertBroadcasts(loopback.grizzly.newWebSocketBroadcaster(), sockets, () -> next(loopback.serverReceived));
  }

  @Test
  void nettyServiceBroadcastsThroughInboundSockets() throws Exception {
    loopback.open("127.0.0.1", "/ws", "a");
    loopback.open("127.0.0.1", "/ws", "b");
    // The two server sockets, in the order the clients connected.
    List<WebSocket> sockets = List.of(next(loopback.serverSockets), FAILING, next(loopback.serverSockets));
    assertBroadcasts(loopback.netty.newWebSocketBroadcaster(), sockets, () -> bytes(next(loopback.received)));
  }

  /**
   * EUC-JP text over 8 KB, in fragments split inside a character, to every socket, then binary; the failing socket
   * reaches the error callback.
   */
  private static void assertBroadcasts(WebSocketBroadcaster broadcaster, List<WebSocket> sockets,
                                       Callable<TypedValue<byte[]>> receive)
      throws Exception {
    // The error callback may run on another thread, so a thread-safe list collects the failed
    // sockets.
    List<WebSocket> failed = new CopyOnWriteArrayList<>();
    // 8191 single-byte letters put the first two-byte EUC-JP character across the boundary after
    // 8192 bytes; the whole message is 12191 bytes in that charset.
    String message = "a".repeat(8191) + "日".repeat(2000);
    broadcaster.broadcast(sockets, content(message.getBytes("EUC-JP"), MediaType.parse("text/plain; charset=EUC-JP")),
                          (socket, e) -> failed.add(socket)).get(5, SECONDS);
    for (int i = 0; i < 2; i++) {
      TypedValue<byte[]> text = receive.call();
      // Each receiver gets the text re-encoded as UTF-8 with the TEXT media type, so characters
      // split across fragments must be rejoined.
      assertTrue(message.equals(new String(text.getValue(), UTF_8)));
      assertEquals(TEXT, text.getDataType().getMediaType());
    }
    byte[] small = {7};
    broadcaster.broadcast(sockets, content(small, BINARY), (socket, e) -> failed.add(socket)).get(5, SECONDS);
    for (int i = 0; i < 2; i++) {
      TypedValue<byte[]> binary = receive.call();
      assertArrayEquals(small, binary.getValue());
      assertEquals(BINARY, binary.getDataType().getMediaType());
    }
    // One failure per broadcast, each reported with the failing proxy.
    assertEquals(List.of(FAILING, FAILING), failed);
  }
}
