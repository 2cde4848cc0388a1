/*
 * Records a playlist mark as its type and its time from the start of the playlist.
 */
package com.dalvirio.impl.bdmv;

/** A playlist mark. */
public class TIMark {
  /** 1 entry mark, 2 link point */
  public int type;
  /** time of the mark in the playlist, in nanoseconds */
  public long start;

  public TIMark(int type, long start) {
    this.type = type;
    this.start = start;
  }
}
