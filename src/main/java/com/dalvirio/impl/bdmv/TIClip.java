/*
 * Describes one play item's clip for the playlist code: its start time, its primary audio,
 * secondary audio and presentation graphics streams, and its number of angles.
 */
package com.dalvirio.impl.bdmv;

/**
 * The clip of one play item with its streams, in stream number order (stream n at index n - 1).
 */
public class TIClip {
  /** start of the play item in the playlist, in nanoseconds */
  public long start;
  public StreamInfo[] audioStreams;
  public StreamInfo[] secAudioStreams;
  public StreamInfo[] pgStreams;
  /**
   * PlayerExample gives 1 to single-angle items and 3 to its one multi-angle item.
   */
  public int angles;

  public TIClip(long start, StreamInfo[] audioStreams, StreamInfo[] secAudioStreams,
      StreamInfo[] pgStreams, int angles) {
    this.start = start;
    this.audioStreams = audioStreams;
    this.secAudioStreams = secAudioStreams;
    this.pgStreams = pgStreams;
    this.angles = angles;
  }
}
