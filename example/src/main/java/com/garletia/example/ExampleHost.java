/*
 * Starts the HTTP service on its own and serves an echo until the process is killed. Host and port
 * come from the arguments. The provider gets its scheduler service before the service is taken
 * from it, and the service is started before its server factory is used. One server then gets two
 * handlers: a catch-all request handler that answers with the method, path and body, and a
 * WebSocket handler on /ws that sends every message back. A shutdown hook stops and disposes the
 * server and then stops the service, while the main thread blocks forever.
 */
package com.garletia.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garletia.service.http.impl.provider.EEHttpServiceProvider;

import java.util.UUID;

import org.mule.runtime.core.host.SimpleSchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ResponseStatusCallback;
import org.mule.runtime.http.api.server.ws.WebSocketConnectionHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketMessageHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.service.http.impl.provider.HttpServiceProvider;

/**
 * Does the host's part and no more: injects a scheduler service, takes the HTTP service from the provider, and serves an
 * echo over HTTP and over a WebSocket on /ws until stopped.
 */
public class ExampleHost {

  public static void main(String[] args) throws Exception {
    // With no arguments the server binds localhost:8081; a second argument that is not a number
    // makes parseInt throw NumberFormatException before anything is created.
    String host = args.length > 0 ? args[0] : "localhost";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;

    EEHttpServiceProvider provider = new EEHttpServiceProvider();
    provider.setSchedulerService(new SimpleSchedulerService());
    HttpService service = (HttpService) provider.getServiceDefinition().getService();
    // Started before the server factory is asked for a server.
    service.start();

    HttpServer server = service.getServerFactory()
        .create(new HttpServerConfiguration.Builder().setHost(host).setPort(port).setName("example").build());
    server.addRequestHandler("/*", (context, callback) -> {
      HttpRequest request = context.getRequest();
      String answer;
      try {
        // For example, POST /a with body "hi" answers "POST /a hi".
        answer = request.getMethod() + " " + request.getPath() + " " + new String(request.getEntity().getBytes(), UTF_8);
      } catch (Exception e) {
        // If building the answer throws, the exception's text becomes the body and the status
        // stays 200.
        answer = e.toString();
      }
      HttpResponse response = HttpResponse.builder().statusCode(200).entity(new ByteArrayHttpEntity(answer.getBytes(UTF_8)))
          .addHeader("Content-Type", "text/plain").build();
      // A failed send is only printed, and a successful one needs no action.
      callback.responseReady(response, new ResponseStatusCallback() {

        @Override
        public void responseSendFailure(Throwable throwable) {
          throwable.printStackTrace();
        }

        @Override
        public void responseSendSuccessfully() {}
      });
    });
    server.addWebSocketHandler(new WebSocketHandler() {

      @Override
      public String getPath() {
        return "/ws";
      }

      @Override
      public WebSocketConnectionHandler getConnectionHandler() {
        return new WebSocketConnectionHandler() {

          @Override
          public String getSocketId(WebSocketRequest request) {
            // Each connection gets a fresh random UUID as its socket id.
            return UUID.randomUUID().toString();
          }

          @Override
          public void onConnect(WebSocket socket, WebSocketRequest request) {}

          @Override
          public void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode closeCode, String reason) {}
        };
      }

      @Override
      public WebSocketMessageHandler getMessageHandler() {
        // The content goes back with its own media type, so a text message is echoed as text and a
        // binary one as binary.
        return message -> message.getSocket().send(message.getContent().getValue(),
                                                   message.getContent().getDataType().getMediaType());
      }
    });
    server.start();

    String implementation = HttpServiceProvider.getImplementationName();
    System.out.println(service.getClass().getSimpleName() + " (implementation name: " + implementation + ") serving on http://"
        + host + ":" + port + "/ and ws://" + host + ":" + port + "/ws");
    // The server is stopped and disposed before the service that created it is stopped, and a
    // failure to stop the service is printed rather than thrown.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.stop();
      server.dispose();
      try {
        service.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));
    // Joining the current thread never returns, so main stays alive until the JVM exits and runs
    // the hook.
    Thread.currentThread().join();
  }
}
