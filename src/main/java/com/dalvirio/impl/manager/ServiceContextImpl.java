/*
 * Holds the selected service in one field guarded by the object's lock: select(Service) sets it,
 * stop and destroy clear it, and getService reads it. Component selection always throws, listeners
 * are ignored because no events are ever posted, and there are no content handlers.
 */
package com.dalvirio.impl.manager;

import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;
import javax.tv.service.Service;
import javax.tv.service.selection.ServiceContentHandler;
import javax.tv.service.selection.ServiceContext;
import javax.tv.service.selection.ServiceContextListener;

import org.apache.log4j.Logger;

/**
 * The program's service context: the selected service is the current Title. Selection is
 * immediate and posts no ServiceContextEvents.
 */
public class ServiceContextImpl implements ServiceContext {
  private static final Logger log = Logger.getLogger(ServiceContextImpl.class);

  private Service service;

  public synchronized void select(Service selection) {
    if(log.isDebugEnabled()) log.debug("select " + selection);
    service = selection;
  }

  /** Only whole services are selected here. */
  public void select(Locator[] components) throws InvalidLocatorException {
    // An empty array gives the exception a null locator.
    throw new InvalidLocatorException(components.length > 0 ? components[0] : null,
        "select a Title with select(Service)");
  }

  public synchronized Service getService() {
    return service;
  }

  public synchronized void stop() {
    service = null;
  }

  public void destroy() {
    // destroy only clears the selection, so the context can be selected again afterwards.
    stop();
  }

  public ServiceContentHandler[] getServiceContentHandlers() {
    return new ServiceContentHandler[0];
  }

  public void addListener(ServiceContextListener listener) {
  }

  public void removeListener(ServiceContextListener listener) {
  }
}
