package com.dalvirio.impl.media.presentation;

import javax.media.Time;

/** What a presentation calls back on the player that runs it. */
public interface PresentationContext {
  /** The media time of a closed player, compared by identity. */
  Time CLOSED_TIME = new Time(0L);

  /** The presentation has started. */
  void notifyStarted();
}
