package com.dalvirio.impl.media.presentation;

/** What a ServicePresentation calls back on its service player. */
public interface ServicePresentationContext extends PresentationContext {
  /** Pushes the media time events and the stop time to the engine. */
  void syncMediaTimeEvents();
}
