package com.garletia.service.http.impl.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a set of {@link InetAddress} resolved for a given hostname and implements logic to get these addresses in a round
 * robin manner. As {@link InetAddress#getAllByName(String)} could take some time to return, a cache was added to return the
 * last computed value for a certain period of time.
 *
 */
public class HostNameIpsRing {

  private static final Logger LOGGER = LoggerFactory.getLogger(HostNameIpsRing.class);
  /**
   * Both timings are in milliseconds and can be overridden through system properties named after
   * this class.
   */
  private static final long cacheMaxTtl = Long.getLong(HostNameIpsRing.class.getName() + ".cache.maxTtl", 1000L);
  private static final long cacheRefreshTime = Long.getLong(HostNameIpsRing.class.getName() + ".cache.refreshTime", 100L);

  private final String hostName;
  private final AtomicInteger idxAddresses;
  private InetAddress[] lastValues;
  private volatile long lastRefreshTimestamp;
  private Lock refreshLock;

  public HostNameIpsRing(String hostName) {
    this.hostName = hostName;
    this.idxAddresses = new AtomicInteger(0);
    this.lastRefreshTimestamp = -1;
    this.refreshLock = new ReentrantLock();
  }

  /**
   * Returns all resolved addresses starting at idx and wrapping around. With three addresses and
   * idx 4 the order is [1, 2, 0].
   */
  private List<InetAddress> getIpAddressesRotatedFromRelativeIndex(int idx) throws UnknownHostException {
    InetAddress[] addresses = getAddressesWithCache();
    int addressesCount = addresses.length;
    // A single address needs no rotation. An empty array is not handled here, because getAllByName
    // throws rather than returning one.
    if (addressesCount == 1) {
      return Collections.singletonList(addresses[0]);
    } else {
      // Math.abs keeps the index valid once the shared counter has overflowed to negative values.
      // For example, -7 % 3 = -1, which becomes 1.
      idx = Math.abs(idx % addressesCount);

      List<InetAddress> addressesList =
          Arrays.asList(ArrayUtils.addAll(Arrays.copyOfRange(addresses, idx, addressesCount),
                                           Arrays.copyOfRange(addresses, 0, idx)));
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Host name {}: resolved ip addresses '{}' (base index {}).", hostName, addressesList.toString(), idx);
      }
      return addressesList;
    }
  }

  /**
   * Past maxTtl every caller blocks until a fresh lookup finishes. Between refreshTime and maxTtl
   * only the caller that wins tryLock refreshes, and the others return the previous addresses
   * without waiting.
   */
  private InetAddress[] getAddressesWithCache() throws UnknownHostException {
    long currentTimeMillis = System.currentTimeMillis();
    // lastRefreshTimestamp starts at -1, so the first call always takes this blocking branch and
    // lastValues is filled before it is returned.
    if (currentTimeMillis - lastRefreshTimestamp > cacheMaxTtl) {
      refreshLock.lock();

      try {
        // Rechecked under the lock so that callers queued behind a refresh do not each repeat the
        // lookup. The check uses the time read before locking.
        if (currentTimeMillis - lastRefreshTimestamp > cacheMaxTtl) {
          lastValues = InetAddress.getAllByName(hostName);
          lastRefreshTimestamp = currentTimeMillis;
        }
      } finally {
        refreshLock.unlock();
      }
    } else if (currentTimeMillis - lastRefreshTimestamp > cacheRefreshTime && refreshLock.tryLock()) {
      try {
        lastValues = InetAddress.getAllByName(hostName);
        lastRefreshTimestamp = currentTimeMillis;
      } finally {
        refreshLock.unlock();
      }
    }

    // lastValues is written before the volatile lastRefreshTimestamp, so a reader that sees a
    // refresh's time also sees its array.
    return lastValues;
  }

  /**
   * Advances the shared counter, so successive calls start from successive addresses.
   */
  public List<InetAddress> getRotatedIpAddresses() throws UnknownHostException {
    return getIpAddressesRotatedFromRelativeIndex(idxAddresses.getAndIncrement());
  }

  /**
   * Reads the counter without advancing it, so the order matches the last rotation without moving
   * the ring.
   */
  public List<InetAddress> getIpAddresses() throws UnknownHostException {
    return getIpAddressesRotatedFromRelativeIndex(idxAddresses.get());
  }

}
