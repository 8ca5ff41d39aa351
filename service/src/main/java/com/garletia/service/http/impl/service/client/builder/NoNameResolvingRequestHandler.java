package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Resolves nothing itself, so that the client's proxy system properties decide where the request goes.
 */
public class NoNameResolvingRequestHandler extends NameResolvingRequestBuilder {

  public NoNameResolvingRequestHandler(HttpRequest request, HostNameResolver hostNameResolver) {
    super(request, hostNameResolver);
  }

  @Override
  protected List<InetAddress> resolveAddresses() {
    // With an empty list, build() never calls useAddress and hasNextResolvedAddresses is false, so
    // a failed request is never retried on another address.
    return Collections.emptyList();
  }

  @Override
  protected void useAddress(InetAddress address) {
    // never called: there are no addresses
  }
}
