/*
 * Starts the EE HTTP service with its Netty implementation, one server on a free local port with a
 * plain HTTP handler and web socket handlers at /ws and /idle, and a client. The test class is
 * both the client's callback and the server's connection handler: each event becomes a short
 * string in the client or server queue, and each accepted server socket goes to its own queue,
 * which the tests poll with a five-second limit. Wrapping the scheduler service records every IO
 * scheduler, so a test can check that stopping the service shuts the client's workers down.
 */
package com.garletia.service.http.impl.netty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.service.http.impl.provider.EEHttpServiceProvider;

import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.core.host.SimpleSchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ResponseStatusCallback;
import org.mule.runtime.http.api.server.ws.WebSocketConnectionHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.runtime.http.api.server.ws.WebSocketMessageHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketMessage;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;

/** Netty server WebSockets (inbound) against the Netty client's outbound sockets, as the service wires them. */
class NettyWebSocketsTest implements WebSocketCallback, WebSocketConnectionHandler {

  private static final HttpRequestOptions OPTIONS = HttpRequestOptions.builder().responseTimeout(5000).build();
  // Over 8 KB, with a two-byte character across the first fragment's end.
  private static final String BIG = "a".repeat(8191) + "é".repeat(2000);

  /**
   * Every IO scheduler the service asks for, kept so a test can find one by name.
   */
  private final List<Scheduler> schedulers = new CopyOnWriteArrayList<>();
  /**
   * Messages the server receives and the server's close events, in arrival order.
   */
  private final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
  private final BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();
  private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
  private HttpService service;
  private HttpClient client;
  private WebSocketHandlerManager wsManager;
  private int port;

  @BeforeEach
  void start() throws Exception {
    // The property is set before the provider is made and cleared in stop.
    System.setProperty("mule.http.service.implementation", "NETTY");
    EEHttpServiceProvider provider = new EEHttpServiceProvider();
    provider.setSchedulerService(new SimpleSchedulerService() {

      @Override
      public Scheduler ioScheduler(SchedulerConfig config) {
        Scheduler scheduler = super.ioScheduler(config);
        schedulers.add(scheduler);
        return scheduler;
      }
    });
    service = (HttpService) provider.getServiceDefinition().getService();
    service.start();
    // Binding port 0 yields a free port, which is released for the server right away.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    HttpServer server = service.getServerFactory()
        .create(new HttpServerConfiguration.Builder().setHost("127.0.0.1").setPort(port).setName("ws").build());
    server.addRequestHandler("/plain", (context, callback) -> callback.responseReady(
        HttpResponse.builder().entity(new ByteArrayHttpEntity("plain".getBytes(UTF_8))).build(), new ResponseStatusCallback() {
          public void responseSendFailure(Throwable t) {}
          public void responseSendSuccessfully() {}
        }));
    // Only the /ws manager is kept, for the stop and start test; -1 means no idle close, while
    // /idle closes after 300 ms without a received message.
    wsManager = server.addWebSocketHandler(handler("/ws", -1));
    server.addWebSocketHandler(handler("/idle", 300));
    server.start();
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("ws-client").build());
    client.start();
  }

  @AfterEach
  void stop() throws Exception {
    System.clearProperty("mule.http.service.implementation");
    service.stop();
  }

  @Test
  void plainRequestUpgradeMessagesEachWayCloseAndDispose() throws Exception {
    // A plain HTTP request to the same server is answered before any upgrade.
    HttpResponse response = client.send(HttpRequest.builder().uri("http://127.0.0.1:" + port + "/plain").build(), OPTIONS);
    assertEquals("plain", new String(response.getEntity().getBytes(), UTF_8));

    WebSocket socket = open("/ws").get(5, SECONDS);
    assertEquals("connect", next(clientEvents));
    WebSocket inbound = serverSockets.poll(5, SECONDS);
    socket.send(stream("hi"), MediaType.TEXT).get(5, SECONDS);
    assertEquals("hi", next(serverEvents));
    // The server side decodes each message as UTF-8 whatever its media type, so BIG sent as binary
    // compares as text.
    socket.send(stream(BIG), MediaType.BINARY).get(5, SECONDS);
    assertTrue(BIG.equals(next(serverEvents)));
    // Two text frames, the first not final, must reach the server as the single message ab.
    socket.sendFrame(socket.toTextFrame("a", false)).get(5, SECONDS);
    socket.sendFrame(socket.toTextFrame("b", true)).get(5, SECONDS);
    assertEquals("ab", next(serverEvents));
    inbound.send(stream(BIG), MediaType.TEXT).get(5, SECONDS);
    assertTrue(BIG.equals(next(clientEvents)));

    socket.close(WebSocketCloseCode.ENDPOINT_GOING_DOWN, "bye").get(5, SECONDS);
    // The client's close reaches the server's handler once, with the client's code and reason.
    assertEquals("close ENDPOINT_GOING_DOWN bye", next(serverEvents));
    inbound.close(WebSocketCloseCode.NORMAL_CLOSURE, "late").get(5, SECONDS);
    // The server's own close after the peer's adds no second server event.
    assertNull(serverEvents.poll());
    // The client's callback reports the close with the code and reason it sent.
    assertEquals("close ENDPOINT_GOING_DOWN bye", next(clientEvents));
    // A second client takes the same workers.
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("ws-client").build());
    client.start();
    open("/ws").get(5, SECONDS);
    serverSockets.poll(5, SECONDS).send(stream(BIG), MediaType.TEXT).get(5, SECONDS);
    // Drops the new client's connect event.
    next(clientEvents);
    assertTrue(BIG.equals(next(clientEvents)));

    // The fragmented message to the client created the client workers, which the client manager's dispose stops.
    Scheduler workers = schedulers.stream().filter(s -> s.getName().equals("WebSocketClientWorkers")).findFirst().get();
    service.stop();
    assertTrue(workers.isShutdown());
  }

  @Test
  void inboundCloseNotifiesOnceAndLaterSendsFail() throws Exception {
    WebSocket socket = open("/ws").get(5, SECONDS);
    WebSocket inbound = serverSockets.poll(5, SECONDS);
    // A close started by the server is told to the server's handler once and reaches the client
    // with the same code and reason.
    inbound.close(WebSocketCloseCode.NORMAL_CLOSURE, "done").get(5, SECONDS);
    assertEquals("close NORMAL_CLOSURE done", next(serverEvents));
    assertEquals("connect", next(clientEvents));
    assertEquals("close NORMAL_CLOSURE done", next(clientEvents));
    // After the close both ends fail sends with WebSocketClosedException as the cause.
    assertClosed(inbound.send(stream("late"), MediaType.TEXT));
    assertClosed(socket.send(stream("late"), MediaType.TEXT));
    // Waiting 500 ms shows no late second close reaches the server's handler.
    assertNull(serverEvents.poll(500, MILLISECONDS));
    assertNull(clientEvents.poll());
  }

  @Test
  void idleSocketIsClosedWithTimeout() throws Exception {
    open("/idle").get(5, SECONDS);
    assertEquals("connect", next(clientEvents));
    // Nothing is sent, so after 300 ms the server closes the socket with NORMAL_CLOSURE and
    // Timeout.
    assertEquals("close NORMAL_CLOSURE Timeout", next(clientEvents));
  }

  @Test
  void noEnabledHandlerAnswers503() throws Exception {
    // A path with no handler answers the upgrade with 503.
    assertEquals(503, handshakeStatus("/none"));
    try (Socket raw = new Socket("127.0.0.1", port)) {
      raw.setSoTimeout(5000);
      // An upgrade for /none and a POST to /plain go out together on one connection; reading plain
      // shows the refused upgrade leaves the connection serving the next request.
      raw.getOutputStream().write(("GET /none HTTP/1.1\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n\r\n"
          + "POST /plain HTTP/1.1\r\nContent-Length: 2\r\n\r\nhi").getBytes(UTF_8));
      // A horizon of 0 searches without limit, so the read ends on the match or on the five-second
      // socket timeout.
      assertEquals("plain", new Scanner(raw.getInputStream()).findWithinHorizon("plain", 0));
    }
    // A stopped handler answers 503 like a missing one, and starting it again lets the upgrade
    // through.
    wsManager.stop();
    assertEquals(503, handshakeStatus("/ws"));
    wsManager.start();
    open("/ws").get(5, SECONDS);
    assertEquals("connect", next(clientEvents));
  }

  private int handshakeStatus(String path) {
    ExecutionException e = assertThrows(ExecutionException.class, () -> open(path).get(5, SECONDS));
    // The handshake exception carries the server's response, whose status is returned.
    return assertInstanceOf(WebSocketClientHandshakeException.class, e.getCause()).response().status().code();
  }

  private static void assertClosed(CompletableFuture<Void> send) {
    ExecutionException e = assertThrows(ExecutionException.class, () -> send.get(5, SECONDS));
    assertInstanceOf(WebSocketClosedException.class, e.getCause());
  }

  private CompletableFuture<WebSocket> open(String path) {
    return client.openWebSocket(HttpRequest.builder().uri("ws://127.0.0.1:" + port + path).build(), OPTIONS, "client", this);
  }

  public void onConnect(WebSocket socket) {
    clientEvents.add("connect");
  }

  public void onClose(WebSocket socket, WebSocketCloseCode code, String reason) {
    clientEvents.add("close " + code + " " + reason);
  }

  public void onMessage(WebSocketMessage message) {
    clientEvents.add(text(message));
  }

  /**
   * Every server socket gets the id server.
   */
  public String getSocketId(WebSocketRequest request) {
    return "server";
  }

  public void onConnect(WebSocket socket, WebSocketRequest request) {
    serverSockets.add(socket);
  }

  public void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode code, String reason) {
    serverEvents.add("close " + code + " " + reason);
  }

  private WebSocketHandler handler(String path, long idleTimeout) {
    return new WebSocketHandler() {
      public String getPath() { return path; }
      public WebSocketConnectionHandler getConnectionHandler() { return NettyWebSocketsTest.this; }
      public WebSocketMessageHandler getMessageHandler() { return message -> serverEvents.add(text(message)); }
      public long getIdleSocketTimeoutMills() { return idleTimeout; }
    };
  }

  private static String text(WebSocketMessage message) {
    try {
      // Reads the whole content and decodes it as UTF-8, whatever its media type.
      return new String(message.getContent().getValue().readAllBytes(), UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static InputStream stream(String content) {
    return new ByteArrayInputStream(content.getBytes(UTF_8));
  }

  private static String next(BlockingQueue<String> events) throws InterruptedException {
    // Gives null after five seconds without an event, so an assertion fails instead of waiting for
    // ever.
    return events.poll(5, SECONDS);
  }
}
