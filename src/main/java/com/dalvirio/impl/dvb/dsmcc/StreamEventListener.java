/*
 * Callback that takes the playlist id and the mark id of a mark event.
 */
package com.dalvirio.impl.dvb.dsmcc;

import java.util.EventListener;

/** Hears the marks of one playlist as stream events. */
public interface StreamEventListener extends EventListener {
  void receiveStreamEvent(int playListId, int markId);
}
