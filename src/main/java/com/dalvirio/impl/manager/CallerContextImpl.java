/*
 * Runs one application's runnables on the single daemon thread of a one-thread executor, and keeps
 * its callback data in a map guarded by the object's lock. That thread records its context in a
 * thread-local, which CallerContextManager reads; destroy tells each callback data and then shuts
 * the executor down.
 */
package com.dalvirio.impl.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * The caller context of one application. Its runnables run in order on its own daemon thread; an
 * exception thrown by one is logged and the next still runs.
 */
public class CallerContextImpl implements CallerContext {
  private static final Logger log = Logger.getLogger(CallerContextImpl.class);

  /** the context whose thread is running, for CallerContextManager */
  static final ThreadLocal running = new ThreadLocal();

  private final String name;
  private final HashMap callbackData = new HashMap();
  private final ExecutorService executor;

  public CallerContextImpl(String name) {
    this.name = name;
    executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(final Runnable worker) {
        Thread thread = new Thread(new Runnable() {
          public void run() {
            running.set(CallerContextImpl.this);
            worker.run();
          }
        }, CallerContextImpl.this.name);
        // A daemon thread does not keep the JVM alive after main returns.
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  public synchronized void addCallbackData(CallbackData data, Object key) {
    // A second put under the same key replaces the earlier data, which is then not told of
    // destroy.
    callbackData.put(key, data);
  }

  public synchronized CallbackData getCallbackData(Object key) {
    return (CallbackData) callbackData.get(key);
  }

  /**
   * Once the context is destroyed the runnable is dropped.
   */
  public void runInContext(final Runnable run) {
    try {
      executor.execute(new Runnable() {
        public void run() {
          try {
            run.run();
          }
          catch(Throwable t) {
            // Catching here keeps a failing callback from reaching the executor, so the runnables
            // queued after it still run.
            log.error(name + ": callback threw " + t, t);
          }
        }
      });
    }
    catch(RejectedExecutionException ex) {
      if(log.isDebugEnabled()) log.debug(name + " destroyed, callback dropped");
    }
  }

  /**
   * Ends the context: each callback data's destroy is called with this context, and the thread stops
   * after the runnables already given.
   */
  public void destroy() {
    ArrayList data;
    synchronized(this) {
      // The data is copied and the map cleared under the lock, while destroy is called outside it,
      // so other threads are not held during the callbacks and a second destroy finds nothing to
      // tell.
      data = new ArrayList(callbackData.values());
      callbackData.clear();
    }
    for(Iterator ii = data.iterator(); ii.hasNext();) {
      ((CallbackData) ii.next()).destroy(this);
    }
    // shutdown lets already queued runnables finish; later execute calls are rejected and end in
    // the catch of runInContext.
    executor.shutdown();
  }

  public String toString() {
    return "CallerContext[" + name + "]";
  }
}
