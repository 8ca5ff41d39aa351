/*
 * Starts an HTTP service on a free local port whose server answers every path with an empty
 * response. It then creates Grizzly clients that reach that server through a replaced static host
 * name resolver, an explicit proxy configuration or proxy system properties. The resolver and the
 * proxy properties are process-wide, so stop restores the saved resolver, clears the properties
 * and refreshes the client's cached copy before stopping the client, server and service.
 */
package com.garletia.service.http.impl.service.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.service.http.impl.provider.EEHttpServiceProvider;
import com.garletia.service.http.impl.service.HostNameIpsRing;
import com.garletia.service.http.impl.service.HostNameResolver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.core.host.SimpleSchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ResponseStatusCallback;

class EEGrizzlyHttpClientTest {

  private static final HttpRequestOptions OPTIONS = HttpRequestOptions.builder().responseTimeout(5000).build();
  private static final String USE_PROXY_PROPERTIES = "com.ning.http.client.AsyncHttpClientConfig.useProxyProperties";

  /**
   * Captured before any test swaps it, so stop can put the shared resolver back for later tests.
   */
  private final HostNameResolver sharedResolver = EEHttpClientConnectionManager.hostNameResolver;
  private HttpService service;
  private HttpServer server;
  private EEGrizzlyHttpClient client;
  private int port;

  @BeforeEach
  void startServer() throws Exception {
    EEHttpServiceProvider provider = new EEHttpServiceProvider();
    provider.setSchedulerService(new SimpleSchedulerService());
    service = (HttpService) provider.getServiceDefinition().getService();
    service.start();
    // Binding port 0 lets the system choose a free port; the socket is closed at once so the HTTP
    // server can bind the same number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = service.getServerFactory()
        .create(new HttpServerConfiguration.Builder().setHost("127.0.0.1").setPort(port).setName("retry").build());
    // Every path gets a response built with no status set, which the tests receive as 200.
    server.addRequestHandler("/*", (context, callback) -> callback.responseReady(HttpResponse.builder().build(),
                                                                                 new ResponseStatusCallback() {

                                                                                   public void responseSendFailure(Throwable t) {}

                                                                                   public void responseSendSuccessfully() {}
                                                                                 }));
    server.start();
  }

  @AfterEach
  void stop() throws Exception {
    EEHttpClientConnectionManager.hostNameResolver = sharedResolver;
    // Properties are cleared first and refreshSystemProperties is called after them, so the
    // client's cached proxy settings are reset for the next test.
    System.clearProperty(USE_PROXY_PROPERTIES);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    EEGrizzlyHttpClient.refreshSystemProperties();
    // Null when the test failed before creating a client.
    if (client != null) {
      client.stop();
    }
    server.stop();
    server.dispose();
    service.stop();
  }

  @Test
  void refusedAddressIsRetriedWithTheNextOne() throws Exception {
    EEHttpClientConnectionManager.hostNameResolver = resolverOf("127.0.0.2", "127.0.0.1");
    client = newClient(null);
    assertEquals(200, client.send(request("multi.test"), OPTIONS).getStatusCode());
    assertEquals(200, client.sendAsync(request("multi.test"), OPTIONS).get(5, SECONDS).getStatusCode());
    // No request builders are left after both the blocking and the asynchronous send, retries
    // included.
    assertEquals(0, client.getRequestBuildersSize());
  }

  @Test
  void allAddressesRefusedFailsWithTheSocketException() {
    EEHttpClientConnectionManager.hostNameResolver = resolverOf("127.0.0.2", "127.0.0.3");
    client = newClient(null);
    // The blocking send throws the SocketException itself, while the future from sendAsync fails
    // with it as the cause of an ExecutionException.
    assertThrows(SocketException.class, () -> client.send(request("multi.test"), OPTIONS));
    ExecutionException failure =
        assertThrows(ExecutionException.class, () -> client.sendAsync(request("multi.test"), OPTIONS).get(5, SECONDS));
    assertInstanceOf(SocketException.class, failure.getCause());
    assertEquals(0, client.getRequestBuildersSize());
  }

  @Test
  void configuredProxyReceivesTheRequest() throws Exception {
    try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      client = newClient(ProxyConfig.builder().host("127.0.0.1").port(proxy.getLocalPort()).build());
      assertProxied(proxy);
    }
  }

  @Test
  void proxySystemPropertiesAreHonouredAfterRefresh() throws Exception {
    try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      System.setProperty(USE_PROXY_PROPERTIES, "true");
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
      // The client reads these properties only on refresh, so the refresh must come after setting
      // them and before the client is created.
      EEGrizzlyHttpClient.refreshSystemProperties();
      client = newClient(null);
      assertProxied(proxy);
    }
  }

  private void assertProxied(ServerSocket proxy) throws Exception {
    CompletableFuture<HttpResponse> response = client.sendAsync(request("target.test"), OPTIONS);
    // accept blocks until the client connects to the proxy address rather than to target.test, so
    // that host name never has to resolve.
    try (Socket socket = proxy.accept()) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
      // Through a proxy the request line carries the absolute URI, with the target's host and
      // port.
      assertEquals("GET http://target.test:" + port + "/path HTTP/1.1", in.readLine());
      // Reads and discards header lines up to the blank line that ends them.
      while (!in.readLine().isEmpty()) {
        // headers
      }
      // A 204 with Connection: close has no body, so the client can complete the response without
      // a length header.
      socket.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(ISO_8859_1));
      assertEquals(204, response.get(5, SECONDS).getStatusCode());
    }
  }

  private HttpRequest request(String host) {
    return HttpRequest.builder().uri("http://" + host + ":" + port + "/path").build();
  }

  private EEGrizzlyHttpClient newClient(ProxyConfig proxyConfig) {
    EEGrizzlyHttpClient newClient = (EEGrizzlyHttpClient) service.getClientFactory()
        .create(new HttpClientConfiguration.Builder().setName("client").setProxyConfig(proxyConfig).build());
    newClient.start();
    return newClient;
  }

  private static HostNameResolver resolverOf(String... ips) {
    // The ring ignores the host name and returns the same addresses in the given order on every
    // call, so each request tries the first address before the second.
    return new HostNameResolver(hostName -> new HostNameIpsRing(hostName) {

      @Override
      public List<InetAddress> getRotatedIpAddresses() throws java.net.UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>();
        for (String ip : ips) {
          addresses.add(InetAddress.getByName(ip));
        }
        return addresses;
      }
    });
  }
}
