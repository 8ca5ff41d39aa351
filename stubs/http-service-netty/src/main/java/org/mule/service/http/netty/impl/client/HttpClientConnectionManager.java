// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.*;

public class HttpClientConnectionManager implements HttpClientFactory {
  private final List<NettyHttpClient> clients = new CopyOnWriteArrayList<>();

  public HttpClientConnectionManager(SchedulerService schedulerService) {}

  @Override
  public HttpClient create(HttpClientConfiguration configuration) {
    NettyHttpClient client = enrichClientBuilder(NettyHttpClient.builder().withConfiguration(configuration), configuration).build();
    clients.add(client);
    return client;
  }

  protected NettyHttpClient.Builder enrichClientBuilder(NettyHttpClient.Builder builder, HttpClientConfiguration configuration) {
    return builder;
  }

  public void dispose() {
    clients.forEach(NettyHttpClient::stop);
    clients.clear();
  }
}
