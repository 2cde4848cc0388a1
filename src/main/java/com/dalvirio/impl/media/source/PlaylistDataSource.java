/*
 * Wraps a PlayList and an optional start locator as a JMF DataSource for the service player. The
 * stream methods are empty, it offers no controls and its duration is unknown, so the player uses
 * only the playlist and the locator.
 */
package com.dalvirio.impl.media.source;

import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.protocol.DataSource;

import org.bluray.net.BDLocator;
import org.bluray.ti.PlayList;

/**
 * The source of a service player: a PlayList, and optionally a locator naming where in it to
 * start. The engine reads the disc itself, so connecting and starting do nothing.
 */
public class PlaylistDataSource extends DataSource {
  private final PlayList playList;
  private final BDLocator locator;

  public PlaylistDataSource(PlayList playList) {
    // No locator: getBDLocator falls back to the playlist's own.
    this(playList, null);
  }

  public PlaylistDataSource(PlayList playList, BDLocator locator) {
    this.playList = playList;
    this.locator = locator;
  }

  public PlayList getPlayList() {
    return playList;
  }

  /** The given locator, else the playlist's. */
  public BDLocator getBDLocator() {
    if(locator != null) return locator;
    // Null when both the locator and the playlist are null; the playlist's locator is cast, so it
    // must be a BDLocator.
    return playList != null ? (BDLocator) playList.getLocator() : null;
  }

  public MediaLocator getLocator() {
    BDLocator bdLocator = getBDLocator();
    return bdLocator != null ? new MediaLocator(bdLocator.toExternalForm()) : null;
  }

  public String getContentType() {
    return "bluray.playlist";
  }

  public void connect() {
  }

  public void disconnect() {
  }

  public void start() {
  }

  public void stop() {
  }

  public Object[] getControls() {
    return new Object[0];
  }

  public Object getControl(String controlType) {
    return null;
  }

  public Time getDuration() {
    return DURATION_UNKNOWN;
  }

  public String toString() {
    return "PlaylistDataSource[" + getBDLocator() + "]";
  }
}
