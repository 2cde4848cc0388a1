/*
 * Creates one ServiceContextImpl per ServiceManager; since ManagerManager keeps one
 * ServiceManager, the program shares a single service context.
 */
package com.dalvirio.impl.manager;

import javax.tv.service.selection.ServiceContext;

/**
 * Holds the program's one service context. Taken from ManagerManager.
 */
public class ServiceManager {
  private final ServiceContext serviceContext = new ServiceContextImpl();

  public ServiceContext getServiceContext() {
    return serviceContext;
  }
}
