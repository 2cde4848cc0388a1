/*
 * Reports the caller context of the calling thread by reading the thread-local set on each context
 * thread, and falls back to a system context that this manager creates once.
 */
package com.dalvirio.impl.manager;

/**
 * Tells which caller context is running. Taken from ManagerManager.
 */
public class CallerContextManager {
  private final CallerContext systemContext = new CallerContextImpl("system");

  /**
   * The context whose thread calls this, else the system context.
   */
  public CallerContext getCurrentContext() {
    CallerContext cc = (CallerContext) CallerContextImpl.running.get();
    return cc != null ? cc : systemContext;
  }
}
