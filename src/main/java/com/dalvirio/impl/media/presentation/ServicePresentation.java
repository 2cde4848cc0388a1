/*
 * Drives the native engine through PlayerApi for one playlist source: start plays from a media
 * time, then has the context push its media time events and stop time before reporting the start.
 * setMediaTime seeks within the playing playlist, and stop halts the engine.
 */
package com.dalvirio.impl.media.presentation;

import com.dalvirio.impl.bdj.PlayerApi;
import com.dalvirio.impl.media.source.PlaylistDataSource;

import javax.media.Time;

import org.apache.log4j.Logger;

/**
 * The native playback of a PlaylistDataSource's playlist, for as long as its player is started.
 */
public class ServicePresentation {
  private static final Logger log = Logger.getLogger(ServicePresentation.class);

  private final ServicePresentationContext context;
  private final PlaylistDataSource source;

  public ServicePresentation(ServicePresentationContext context, PlaylistDataSource source) {
    this.context = context;
    this.source = source;
  }

  /**
   * Starts playback at the media time. The engine then gets the media time events and stop time,
   * and the context is told that the presentation started.
   */
  public void start(Time mediaTime) {
    if(log.isDebugEnabled()) log.debug("start " + source + " at " + mediaTime.getNanoseconds());
    PlayerApi.play(source.getPlayList().getId(), mediaTime.getNanoseconds());
    context.syncMediaTimeEvents();
    context.notifyStarted();
  }

  public void setMediaTime(Time mediaTime) {
    // Seek only; playback is not restarted and the context is not notified.
    PlayerApi.seek(mediaTime.getNanoseconds());
  }

  public void stop() {
    if(log.isDebugEnabled()) log.debug("stop " + source);
    PlayerApi.stop();
  }
}
