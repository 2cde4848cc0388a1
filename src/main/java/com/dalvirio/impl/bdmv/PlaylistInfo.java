/*
 * Carries one playlist's clips, marks, duration and type as the playback engine reports them, in
 * plain public fields that the constructor stores as given, arrays included, without copying.
 */
package com.dalvirio.impl.bdmv;

/**
 * A PlayList as the playback engine reports it. Times are in nanoseconds from the start of the
 * playlist.
 */
public class PlaylistInfo {
  /** one clip per play item, in play item order */
  public TIClip[] clips;
  public long duration;
  public TIMark[] marks;
  public int type;

  public PlaylistInfo(TIClip[] clips, TIMark[] marks, long duration, int type) {
    this.clips = clips;
    this.marks = marks;
    this.duration = duration;
    this.type = type;
  }
}
