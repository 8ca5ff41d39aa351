package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;
import com.ning.http.client.ProxyServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Sends the request through the proxy at each address of the proxy's host in turn.
 */
public class ProxyNameResolvingRequestBuilder extends NameResolvingRequestBuilder {

  private final ProxyConfig proxyConfig;

  public ProxyNameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver, ProxyConfig proxyConfig) {
    super(request, hostNameResolver);
    this.proxyConfig = proxyConfig;
    // Until an address is resolved, the proxy is reached by its name.
    setProxyServer(proxyServer(proxyConfig.getHost()));
  }

  @Override
  protected List<InetAddress> resolveAddresses() throws UnknownHostException {
    // This resolves the proxy's host, not the request's host, so retries move between addresses of
    // the proxy.
    return hostNameResolver.getRotatedAddresses(proxyConfig.getHost());
  }

  @Override
  protected void useAddress(InetAddress address) {
    // The host is replaced by the address literal and the configured proxy port stays the same.
    setProxyServer(proxyServer(address.getHostAddress()));
  }

  private ProxyServer proxyServer(String host) {
    return new ProxyServer(host, proxyConfig.getPort());
  }
}
