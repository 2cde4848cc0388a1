/*
 * Keeps one multicaster per playlist id, which addListener creates lazily. notifyListener looks up
 * the multicaster of the given playlist and hands it the mark id, and that multicaster calls
 * receiveStreamEvent on each of its listeners. A single shared instance serves the whole program.
 */
package com.dalvirio.impl.dvb.dsmcc;

import com.dalvirio.impl.util.CallerContextEventMulticaster;

import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;

/**
 * Stream event listeners by playlist. A mark reached in a playlist goes to its listeners, each in
 * the caller context that added it.
 */
public class StreamEventListenerManager {
  private static final StreamEventListenerManager instance = new StreamEventListenerManager();

  private final HashMap multicasters = new HashMap();   // Integer playListId -> multicaster

  public static StreamEventListenerManager getInstance() {
    return instance;
  }

  public synchronized void addListener(final int playListId, StreamEventListener listener) {
    Integer key = new Integer(playListId);
    CallerContextEventMulticaster multicaster = (CallerContextEventMulticaster) multicasters.get(key);
    if(multicaster == null) {
      // The anonymous dispatch captures playListId, so each event only needs to carry the mark id
      // as its source.
      multicaster = new CallerContextEventMulticaster() {
        public void dispatch(EventListener l, EventObject e) {
          ((StreamEventListener) l).receiveStreamEvent(playListId, ((Integer) e.getSource()).intValue());
        }
      };
      multicasters.put(key, multicaster);
    }
    multicaster.addListenerOnce(listener);
  }

  /** The event's source is the mark id. */
  public void notifyListener(int playListId, int markId) {
    CallerContextEventMulticaster multicaster;
    synchronized(this) {
      // The lookup runs under the lock but the multicast does not, so listeners are dispatched
      // without holding the manager; a playlist that nobody listens to has no multicaster, and its
      // mark is dropped.
      multicaster = (CallerContextEventMulticaster) multicasters.get(new Integer(playListId));
    }
    if(multicaster != null) multicaster.multicast(new EventObject(new Integer(markId)));
  }
}
