package com.garletia.service.http.impl.service.client.builder;

import com.garletia.service.http.impl.service.HostNameResolver;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * A {@link RequestBuilder} for one {@link HttpRequest} that is kept across the retries of that request: each
 * {@link #build()} targets the next of the addresses resolved on the first build.
 */
public abstract class NameResolvingRequestBuilder extends RequestBuilder {

  protected final HttpRequest request;
  protected final HostNameResolver hostNameResolver;
  private List<InetAddress> resolvedAddresses;
  private int nextAddress;

  protected NameResolvingRequestBuilder(HttpRequest request, HostNameResolver hostNameResolver) {
    this.request = request;
    this.hostNameResolver = hostNameResolver;
  }

  @Override
  public Request build() {
    // Names are resolved once, on the first build. Later builds only walk the stored list.
    if (resolvedAddresses == null) {
      try {
        resolvedAddresses = resolveAddresses();
      } catch (UnknownHostException e) {
        // Left to the client, which then fails to resolve the host itself.
        resolvedAddresses = Collections.emptyList();
      }
    }
    // With three addresses, builds one to three use the first, second and third address, and
    // hasNextResolvedAddresses then returns false. A fourth build keeps the third.
    if (nextAddress < resolvedAddresses.size()) {
      useAddress(resolvedAddresses.get(nextAddress++));
    }
    return super.build();
  }

  public boolean hasNextResolvedAddresses() {
    // Returns false before the first build, since nothing has been resolved yet, and always false
    // for an empty list.
    return resolvedAddresses != null && nextAddress < resolvedAddresses.size();
  }

  protected abstract List<InetAddress> resolveAddresses() throws UnknownHostException;

  protected abstract void useAddress(InetAddress address);
}
