/*
 * Resolves the request's own host and sets each of its addresses in turn as the one to connect to.
 */
package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Connects straight to each address of the request's host in turn.
 */
public class DirectNameResolvingRequestBuilder extends NameResolvingRequestBuilder {

  public DirectNameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver) {
    super(request, hostNameResolver);
  }

  @Override
  protected List<InetAddress> resolveAddresses() throws UnknownHostException {
    // Any UnknownHostException from here is handled by the base build.
    return hostNameResolver.getRotatedAddresses(request.getUri().getHost());
  }

  @Override
  protected void useAddress(InetAddress address) {
    // Only the address connected to changes; the request's URI is left as it is.
    setInetAddress(address);
  }
}
