// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.server.grizzly;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.mule.runtime.http.api.server.ServerAddress;

public class ExecutorProvider {
  private final Map<ServerAddress, Executor> executors = new ConcurrentHashMap<>();

  public void addExecutor(ServerAddress address, Executor executor) { executors.put(address, executor); }
  public Executor getExecutor(ServerAddress address) { return forAddress(executors, address); }
  public void removeExecutor(ServerAddress address) { executors.remove(address); }

  // Exact ip:port, else 0.0.0.0 with that port.
  static <T> T forAddress(Map<ServerAddress, T> map, ServerAddress address) {
    T value = map.get(address);
    return value != null ? value : map.get(new ServerAddress("0.0.0.0", address.getPort()));
  }
}
