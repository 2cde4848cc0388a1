/*
 * Gives an application a place to keep keyed callback data and a queue that runs its runnables on
 * the context's thread.
 */
package com.dalvirio.impl.manager;

/**
 * The context of one application: its callbacks run on its own thread, in the order given.
 */
public interface CallerContext {
  /** Keeps data under a key; the data is told when the context is destroyed. */
  void addCallbackData(CallbackData data, Object key);

  CallbackData getCallbackData(Object key);

  void runInContext(Runnable run);
}
