/*
 * Keeps listeners together with the caller context that was current when each was added, and fans
 * events out. multicast copies the list under the lock, then hands each entry's listener and the
 * event to that context's runInContext, where the subclass's dispatch delivers it. Additions and
 * removals made during a multicast take effect from the next one.
 */
package com.dalvirio.impl.util;

import com.dalvirio.impl.manager.CallerContext;
import com.dalvirio.impl.manager.CallerContextManager;
import com.dalvirio.impl.manager.ManagerManager;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

/**
 * Listeners with the caller context that added each. An event reaches each listener on the thread
 * of that context, through dispatch.
 */
public abstract class CallerContextEventMulticaster {
  private final Vector listeners = new Vector();   // of Entry

  public abstract void dispatch(EventListener listener, EventObject event);

  private static class Entry {
    final EventListener listener;
    final CallerContext cc;

    Entry(EventListener listener, CallerContext cc) {
      this.listener = listener;
      this.cc = cc;
    }
  }

  private static CallerContext currentContext() {
    return ((CallerContextManager) ManagerManager.getInstance(CallerContextManager.class)).getCurrentContext();
  }

  /** Adds the listener unless it is already there. */
  public synchronized void addListenerOnce(EventListener listener) {
    for(int i = 0; i < listeners.size(); i++) {
      if(((Entry) listeners.get(i)).listener == listener) return;
    }
    addListenerMulti(listener);
  }

  /** Adds the listener even if it is there already; it then hears each event once per add. */
  public synchronized void addListenerMulti(EventListener listener) {
    // The context is taken from the calling thread at add time, not at dispatch.
    listeners.add(new Entry(listener, currentContext()));
  }

  /** Removes one addition of the listener. */
  public synchronized void removeListener(EventListener listener) {
    // Matches by identity and removes only the earliest entry, so a listener added twice still
    // hears events once per remaining add.
    for(int i = 0; i < listeners.size(); i++) {
      if(((Entry) listeners.get(i)).listener == listener) {
        listeners.remove(i);
        return;
      }
    }
  }

  public void multicast(final EventObject event) {
    Object[] entries;
    synchronized(this) {
      // Snapshot, so that dispatch runs outside the lock.
      entries = listeners.toArray();
    }
    for(int i = 0; i < entries.length; i++) {
      final Entry entry = (Entry) entries[i];
      entry.cc.runInContext(new Runnable() {
        public void run() {
          dispatch(entry.listener, event);
        }
      });
    }
  }

  /** Removes all listeners. */
  public synchronized void cleanup() {
    listeners.clear();
  }
}
