// Stand-in for the Grizzly base HTTP service's class.
package org.mule.service.http.impl.service.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.mule.runtime.api.lifecycle.*;
import org.mule.runtime.api.scheduler.*;
import org.mule.runtime.http.api.server.*;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyServerManager;

public abstract class HttpListenerConnectionManager implements HttpServerFactory, Initialisable, Disposable {
  public static final int DEFAULT_SELECTOR_THREAD_COUNT = Math.min(Runtime.getRuntime().availableProcessors(), 4);

  private final SchedulerService schedulerService;
  private final SchedulerConfig schedulersConfig;
  protected Scheduler selectorScheduler;
  protected Scheduler workerScheduler;
  protected Scheduler idleTimeoutScheduler;
  protected HttpListenerRegistry httpListenerRegistry = new HttpListenerRegistry();
  private GrizzlyServerManager serverManager;

  public HttpListenerConnectionManager(SchedulerService schedulerService, SchedulerConfig schedulersConfig) {
    this.schedulerService = schedulerService;
    this.schedulersConfig = schedulersConfig;
  }

  @Override
  public void initialise() throws InitialisationException {
    selectorScheduler = schedulerService.customScheduler(schedulersConfig.withName("http.listener.selector")
        .withMaxConcurrentTasks(DEFAULT_SELECTOR_THREAD_COUNT));
    workerScheduler = schedulerService.ioScheduler(schedulersConfig.withName("http.listener.worker"));
    idleTimeoutScheduler = schedulerService.cpuLightScheduler(schedulersConfig.withName("http.listener.idleTimeout"));
    serverManager = createServerManager();
  }

  protected abstract GrizzlyServerManager createServerManager() throws InitialisationException;

  @Override
  public HttpServer create(HttpServerConfiguration config) throws ServerCreationException {
    String name = config.getName();
    try {
      ServerAddress address = new ServerAddress(InetAddress.getByName(config.getHost()).getHostAddress(), config.getPort());
      return serverManager.createServerFor(address, () -> schedulerService.ioScheduler(schedulersConfig.withName(name)),
                                           new ServerIdentifier("", name), () -> 5000L);
    } catch (UnknownHostException e) {
      throw new ServerCreationException("Unknown host " + config.getHost(), e);
    }
  }

  @Override
  public void dispose() {
    if (serverManager != null) {
      serverManager.dispose();
    }
    for (Scheduler scheduler : new Scheduler[] {selectorScheduler, workerScheduler, idleTimeoutScheduler}) {
      if (scheduler != null) {
        scheduler.stop();
      }
    }
  }
}
