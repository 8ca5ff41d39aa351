/*
 * Keeps one HostNameIpsRing per host name in a concurrent map, creating it on first lookup through
 * a pluggable factory. Later lookups for the same name reuse it, so its cached addresses and
 * rotation index are shared by every caller of this resolver.
 */
package com.garletia.service.http.impl.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Provide a way of getting a round robin list of {@link InetAddress} from a given hostName and handle them using
 * {@link HostNameIpsRing}
 *
 */
public class HostNameResolver {

  /**
   * Decides how a ring is built for a host name; the no-argument constructor supplies a factory
   * that simply constructs a HostNameIpsRing.
   */
  public interface AddressesRingFactory {

    HostNameIpsRing create(String hostName);

  }

  private ConcurrentMap<String, HostNameIpsRing> ipsForHostnames;
  private final AddressesRingFactory addressesRingFactory;

  public HostNameResolver() {
    this(new AddressesRingFactory() {

      @Override
      public HostNameIpsRing create(String hostName) {
        return new HostNameIpsRing(hostName);
      }

    });
  }

  public HostNameResolver(AddressesRingFactory addressesRingFactory) {
    ipsForHostnames = new ConcurrentHashMap<>();
    this.addressesRingFactory = addressesRingFactory;
  }

  private HostNameIpsRing getHostNameIpRing(String hostName) {
    // If two threads miss at once, both may build a ring, but putIfAbsent stores only the first
    // and get then returns that stored ring to both.
    if (!ipsForHostnames.containsKey(hostName)) {
      ipsForHostnames.putIfAbsent(hostName, getAddressesRingFactory().create(hostName));
    }

    return ipsForHostnames.get(hostName);
  }

  public List<InetAddress> getAddresses(String hostName) throws UnknownHostException {
    return getHostNameIpRing(hostName).getIpAddresses();
  }

  /**
   * Unlike getAddresses, this advances the ring's shared index, so successive calls start one
   * address further along the resolved list.
   */
  public List<InetAddress> getRotatedAddresses(String hostName) throws UnknownHostException {
    return getHostNameIpRing(hostName).getRotatedIpAddresses();
  }

  public AddressesRingFactory getAddressesRingFactory() {
    return addressesRingFactory;
  }

}
