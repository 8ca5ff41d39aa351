/*
 * One object acts as the Netty service's server handler for /ws, as its connection handler, and as
 * the callback of client sockets opened through the Grizzly service, putting every event into a
 * public blocking queue that tests read with next. The constructor starts both services and the
 * Netty server on a free local port. open creates a new client for each socket, and close stops
 * the clients, then the server, then both services. Server-side events fill serverSockets,
 * serverReceived and serverClosed; client-side ones fill connected, received and closed.
 */
package com.garletia.service.http.impl.service.ws;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garletia.service.http.impl.provider.EEHttpServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.host.SimpleSchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.*;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketMessage;

/**
 * Loopback WebSockets for tests: the Netty service's server handling /ws, queueing its sockets and what they receive,
 * and Grizzly service clients whose callback queues what it gets.
 */
public class WebSocketLoopback implements WebSocketCallback, WebSocketHandler, WebSocketConnectionHandler {

  public final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
  public final BlockingQueue<TypedValue<byte[]>> serverReceived = new LinkedBlockingQueue<>();
  public final BlockingQueue<WebSocket> connected = new LinkedBlockingQueue<>();
  public final BlockingQueue<WebSocketMessage> received = new LinkedBlockingQueue<>();
  public final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
  public final BlockingQueue<String> serverClosed = new LinkedBlockingQueue<>();
  /**
   * Field initializers run in order before the constructor body, so both services exist, each
   * built with its own property value, before the server is created.
   */
  public final HttpService grizzly = service("GRIZZLY");
  public final HttpService netty = service("NETTY");
  private final List<HttpClient> clients = new CopyOnWriteArrayList<>();
  private final HttpServer server;
  private final int port;

  public WebSocketLoopback() throws Exception {
    // Port 0 picks a free port; closing the socket frees it for the Netty server.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = netty.getServerFactory()
        .create(new HttpServerConfiguration.Builder().setHost("127.0.0.1").setPort(port).setName("ws").build());
    server.addWebSocketHandler(this);
    server.start();
  }

  public String getPath() {
    return "/ws";
  }

  public WebSocketConnectionHandler getConnectionHandler() {
    return this;
  }

  public WebSocketMessageHandler getMessageHandler() {
    // The content stream is read into bytes inside the handler, keeping its data type, so tests
    // can compare it later.
    return message -> serverReceived.add(bytes(message));
  }

  public String getSocketId(WebSocketRequest request) {
    // Every inbound socket gets the same id.
    return "in";
  }

  public void onConnect(WebSocket socket, WebSocketRequest request) {
    serverSockets.add(socket);
  }

  public void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode code, String reason) {
    // Recorded as the code's name, a space and the reason, the form the tests compare.
    serverClosed.add(code + " " + reason);
  }

  /**
   * Opens a socket with a new client of the Grizzly service, so that it takes the host name resolver set then.
   */
  public WebSocket open(String host, String path, String id) throws Exception {
    // The host goes into the URI, so a name such as multi.test passes through whichever host name
    // resolver the new client picked up.
    return open("ws://" + host + ":" + port + path, id);
  }

  public WebSocket open(String uri, String id) throws Exception {
    // Each socket gets its own client, named by its id and kept for close.
    HttpClient client = grizzly.getClientFactory().create(new HttpClientConfiguration.Builder().setName(id).build());
    client.start();
    clients.add(client);
    HttpRequest request = HttpRequest.builder().uri(uri).build();
    // Waits up to five seconds for the handshake; a failed upgrade surfaces as an
    // ExecutionException.
    return client.openWebSocket(request, HttpRequestOptions.builder().responseTimeout(5000).build(), id, this)
        .get(5, SECONDS);
  }

  public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
    // poll returns null after five seconds, and the assertion then fails the test instead of
    // letting it block.
    T item = queue.poll(5, SECONDS);
    assertNotNull(item);
    return item;
  }

  public static TypedValue<byte[]> bytes(WebSocketMessage message) {
    try {
      return new TypedValue<>(message.getContent().getValue().readAllBytes(), message.getContent().getDataType());
    } catch (IOException e) {
      // Wrapped unchecked so the method can be used inside lambdas and callbacks.
      throw new IllegalStateException(e);
    }
  }

  public static TypedValue<InputStream> content(byte[] bytes, MediaType mediaType) {
    return new TypedValue<>(new ByteArrayInputStream(bytes), DataType.builder().mediaType(mediaType).build());
  }

  public void onConnect(WebSocket socket) {
    connected.add(socket);
  }

  public void onMessage(WebSocketMessage message) {
    received.add(message);
  }

  public void onClose(WebSocket socket, WebSocketCloseCode code, String reason) {
    closed.add(code + " " + reason);
  }

  public void close() throws Exception {
    clients.forEach(HttpClient::stop);
    server.stop();
    server.dispose();
    grizzly.stop();
    netty.stop();
  }

  private static HttpService service(String implementation) {
    // The provider picks its implementation from this property when the service definition is
    // requested, so the property is cleared right after.
    System.setProperty("mule.http.service.implementation", implementation);
    EEHttpServiceProvider provider = new EEHttpServiceProvider();
    provider.setSchedulerService(new SimpleSchedulerService());
    HttpService service = (HttpService) provider.getServiceDefinition().getService();
    System.clearProperty("mule.http.service.implementation");
    try {
      service.start();
    } catch (Exception e) {
      // Wrapped so service declares no checked exception and can be called from the field
      // initializers.
      throw new IllegalStateException(e);
    }
    return service;
  }
}
