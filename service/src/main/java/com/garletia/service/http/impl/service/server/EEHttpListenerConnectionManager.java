/*
 * Makes the HTTP listener connection manager use EEGrizzlyServerManager. It is built from the
 * parent's selector, worker and idle timeout schedulers and listener registry, the container's TCP
 * server socket properties and the default selector thread count.
 */
package com.garletia.service.http.impl.service.server;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.service.http.impl.config.ContainerTcpServerSocketProperties;
import org.mule.service.http.impl.service.server.HttpListenerConnectionManager;
import org.mule.service.http.impl.service.server.grizzly.GrizzlyServerManager;

public class EEHttpListenerConnectionManager extends HttpListenerConnectionManager {

  public EEHttpListenerConnectionManager(SchedulerService schedulerService, SchedulerConfig schedulersConfig) {
    super(schedulerService, schedulersConfig);
  }

  @Override
  protected GrizzlyServerManager createServerManager() throws InitialisationException {
    try {
      return new EEGrizzlyServerManager(selectorScheduler, workerScheduler, idleTimeoutScheduler, httpListenerRegistry,
                                        ContainerTcpServerSocketProperties.loadTcpServerSocketProperties(),
                                        DEFAULT_SELECTOR_THREAD_COUNT);
    } catch (MuleException e) {
      // Loading the socket properties can throw a MuleException, which is rethrown as an
      // InitialisationException that names this manager as its source, matching what
      // createServerManager declares.
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Could not load server socket properties."),
                                        e, this);
    }
  }
}
