/*
 * Opens client WebSockets from the Grizzly service against the Netty server of a
 * WebSocketLoopback. It checks connecting across resolved addresses, messages in both directions,
 * close codes, a failed upgrade, and reconnection after the server closes the socket. Events
 * arrive on the loopback's queues, which the tests read with next.
 */
package com.garletia.service.http.impl.service.client.ws;

import static com.garletia.service.http.impl.service.ws.WebSocketLoopback.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static org.mule.runtime.api.metadata.MediaType.BINARY;
import static org.mule.runtime.api.metadata.MediaType.TEXT;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.NORMAL_CLOSURE;

import com.garletia.service.http.impl.service.HostNameIpsRing;
import com.garletia.service.http.impl.service.HostNameResolver;
import com.garletia.service.http.impl.service.client.EEHttpClientConnectionManager;
import com.garletia.service.http.impl.service.ws.WebSocketLoopback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;
import org.mule.runtime.core.host.SimpleSchedulerService;
import org.mule.runtime.http.api.exception.InvalidStatusCodeException;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketMessage;

class OutboundWebSocketTest {

  /**
   * Saved so stop can restore the static resolver that the first test replaces.
   */
  private final HostNameResolver sharedResolver = EEHttpClientConnectionManager.hostNameResolver;
  private WebSocketLoopback loopback;

  @BeforeEach
  void start() throws Exception {
    loopback = new WebSocketLoopback();
  }

  @AfterEach
  void stop() throws Exception {
    EEHttpClientConnectionManager.hostNameResolver = sharedResolver;
    loopback.close();
  }

  /**
   * The first address the host resolves to refuses the connection, so the socket is opened on the second one.
   */
  @Test
  void opensOnTheSecondAddressMessagesBothWaysAndCloses() throws Exception {
    EEHttpClientConnectionManager.hostNameResolver = new HostNameResolver(host -> new HostNameIpsRing(host) {

      @Override
      public List<InetAddress> getRotatedIpAddresses() throws UnknownHostException {
        // Both addresses are returned on every lookup, with the refusing one first.
        return List.of(InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.1"));
      }
    });
    WebSocket socket = loopback.open("multi.test", "/ws", "out");
    // The client callback's onConnect receives the very instance the open call returned.
    assertSame(socket, next(loopback.connected));
    // 20 KB plus one byte, with only the last byte non-zero, so a lost or misplaced tail fails the
    // array comparison.
    byte[] large = new byte[20 * 1024 + 1];
    large[20 * 1024] = 7;
    socket.send(content(large, BINARY).getValue(), BINARY).get(5, SECONDS);
    TypedValue<byte[]> atServer = next(loopback.serverReceived);
    assertArrayEquals(large, atServer.getValue());
    assertEquals(BINARY, atServer.getDataType().getMediaType());

    // The server-side socket answers, and the text reaches the client callback tied to the client
    // socket.
    next(loopback.serverSockets).send(content("pong".getBytes(), TEXT).getValue(), TEXT).get(5, SECONDS);
    WebSocketMessage message = next(loopback.received);
    assertSame(socket, message.getSocket());
    assertEquals(TEXT, message.getContent().getDataType().getMediaType());
    assertEquals("pong", new String(bytes(message).getValue()));

    socket.close(NORMAL_CLOSURE, "bye").get(5, SECONDS);
    assertTrue(socket.isClosed());
    // closed holds the client callback's code and reason.
    assertEquals("NORMAL_CLOSURE bye", next(loopback.closed));
  }

  @Test
  void upgradeNotSwitchedFailsWithTheStatus() {
    // Nothing is registered on /none at the Netty server, and the handshake failure surfaces as an
    // InvalidStatusCodeException with status 503 inside the ExecutionException.
    ExecutionException failure = assertThrows(ExecutionException.class, () -> loopback.open("127.0.0.1", "/none", "out"));
    assertEquals(503, assertInstanceOf(InvalidStatusCodeException.class, failure.getCause()).getStatusCode());
  }

  @Test
  void reconnectAfterTheServerDropsTheSocket() throws Exception {
    WebSocket socket = loopback.open("127.0.0.1", "/ws", "out");
    // Closing from the server side delivers the server's code and reason to the client callback.
    next(loopback.serverSockets).close(NORMAL_CLOSURE, "drop").get(5, SECONDS);
    assertEquals("NORMAL_CLOSURE drop", next(loopback.closed));

    Scheduler scheduler = new SimpleSchedulerService().ioScheduler();
    try {
      // Reconnection runs under the given retry policy template on the scheduler and completes
      // with a new connected socket.
      WebSocket reconnected = socket.reconnect(new SimpleRetryPolicyTemplate(100, 3), scheduler).get(5, SECONDS);
      // The reconnected socket keeps the id it was opened with.
      assertEquals("out", reconnected.getId());
      assertTrue(reconnected.isConnected());
      // Reconnecting registers a new server-side socket; a message from it shows the client
      // callback now reports the reconnected instance.
      next(loopback.serverSockets).send(content("again".getBytes(), TEXT).getValue(), TEXT).get(5, SECONDS);
      assertSame(reconnected, next(loopback.received).getSocket());
    } finally {
      // Stopped in finally so its threads end even when an assertion fails.
      scheduler.stop();
    }
  }
}
