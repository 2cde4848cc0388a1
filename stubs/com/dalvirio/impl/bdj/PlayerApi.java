/*
 * Stand-in for the native Blu-ray playback engine, a device that is not here. It keeps the player
 * status registers, the inserted disc's playlists, the presentation position and the PiP state in
 * memory and answers from them. The disc is loaded by the caller with insertDisc.
 */
package com.dalvirio.impl.bdj;

import com.dalvirio.impl.bdmv.PlaylistInfo;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.havi.ui.HScreenRectangle;

public class PlayerApi {
  private static final int PSR_AUDIO = 1;
  private static final int PSR_PG = 2;
  private static final int PSR_ANGLE = 3;
  private static final int PSR_PLAYITEM = 7;
  private static final int PSR_STYLE = 12;
  private static final int PSR_SEC_AUDIO = 14;

  private static int[] psr;
  private static HashMap playlists;
  private static int playList;
  private static long time;
  private static boolean paused;
  private static long stopTime;
  private static HashSet mediaTimeEvents;
  private static long uoMask;
  private static boolean secAudioDisp;
  private static boolean pipDisplay;
  private static boolean pipFullScreen;
  private static int pipStream;
  private static HScreenRectangle pipArea;
  private static long pipStartedAt;

  static {
    insertDisc(new HashMap());
  }

  /**
   * Loads a disc: playlist id (Integer) to PlaylistInfo. Everything the engine held is reset.
   */
  public static synchronized void insertDisc(Map discPlaylists) {
    playlists = new HashMap(discPlaylists);
    psr = new int[128];
    psr[PSR_AUDIO] = 0xff;
    psr[PSR_PG] = 0xfff;
    psr[PSR_ANGLE] = 1;
    psr[PSR_STYLE] = 0xff;
    psr[PSR_SEC_AUDIO] = 0xff;
    playList = -1;
    time = 0;
    paused = false;
    stopTime = Long.MAX_VALUE;
    mediaTimeEvents = new HashSet();
    uoMask = 0;
    secAudioDisp = false;
    pipDisplay = false;
    pipFullScreen = false;
    pipStream = 0xff;
    pipArea = new HScreenRectangle(0.5f, 0.5f, 0.5f, 0.5f);
    pipStartedAt = -1;
  }

  public static synchronized int getPSR(int num) {
    return psr[num];
  }

  public static synchronized PlaylistInfo getPlaylistInfo(int playListId) {
    return (PlaylistInfo) playlists.get(new Integer(playListId));
  }

  /**
   * The time of the mark, else the start of the play item, else 0.
   */
  public static synchronized long mapToMediaTime(int playListId, int playItem, int mark) {
    PlaylistInfo pi = getPlaylistInfo(playListId);
    if(pi == null) return 0;
    if(mark >= 0 && mark < pi.marks.length) return pi.marks[mark].start;
    if(playItem >= 0 && playItem < pi.clips.length) return pi.clips[playItem].start;
    return 0;
  }

  // ----- presentation -----

  public static synchronized void play(int playListId, long mediaTime) {
    playList = playListId;
    paused = false;
    seek(mediaTime);
  }

  /** Moves the time, and PSR 7 to the play item that holds it. */
  public static synchronized void seek(long mediaTime) {
    time = mediaTime;
    PlaylistInfo pi = getPlaylistInfo(playList);
    if(pi == null) return;
    int item = 0;
    while(item + 1 < pi.clips.length && pi.clips[item + 1].start <= mediaTime) item++;
    psr[PSR_PLAYITEM] = item;
  }

  public static synchronized void stop() {
    playList = -1;
  }

  public static synchronized long getTime() {
    return time;
  }

  public static synchronized void setPause(boolean pause) {
    paused = pause;
  }

  public static synchronized boolean isPaused() {
    return paused;
  }

  public static synchronized void setStopTime(long nanoseconds) {
    stopTime = nanoseconds;
  }

  public static synchronized long getStopTime() {
    return stopTime;
  }

  public static synchronized void addMediaTimeEvent(long mediaTime) {
    mediaTimeEvents.add(new Long(mediaTime));
  }

  public static synchronized void removeMediaTimeEvent(long mediaTime) {
    mediaTimeEvents.remove(new Long(mediaTime));
  }

  public static synchronized Set getMediaTimeEvents() {
    return new HashSet(mediaTimeEvents);
  }

  public static synchronized long uoMaskTable() {
    return uoMask;
  }

  public static synchronized void setUoMaskTable(long mask) {
    uoMask = mask;
  }

  // ----- skips within the playing playlist -----

  public static synchronized void skipToMark(int mark) {
    PlaylistInfo pi = getPlaylistInfo(playList);
    if(pi != null && mark >= 0 && mark < pi.marks.length) seek(pi.marks[mark].start);
  }

  public static synchronized void skipToPlayItem(int playItem) {
    PlaylistInfo pi = getPlaylistInfo(playList);
    if(pi != null && playItem >= 0 && playItem < pi.clips.length) seek(pi.clips[playItem].start);
  }

  /** Moves to the first mark of the type after the current time; false when there is none. */
  public static synchronized boolean skipToNextMark(int type) {
    PlaylistInfo pi = getPlaylistInfo(playList);
    if(pi == null) return false;
    for(int i = 0; i < pi.marks.length; i++) {
      if(pi.marks[i].type == type && pi.marks[i].start > time) {
        seek(pi.marks[i].start);
        return true;
      }
    }
    return false;
  }

  /** Moves to the last mark of the type before the current time; false when there is none. */
  public static synchronized boolean skipToPreviousMark(int type) {
    PlaylistInfo pi = getPlaylistInfo(playList);
    if(pi == null) return false;
    for(int i = pi.marks.length - 1; i >= 0; i--) {
      if(pi.marks[i].type == type && pi.marks[i].start < time) {
        seek(pi.marks[i].start);
        return true;
      }
    }
    return false;
  }

  // ----- stream selection: set in range, stream 1 for the default value, then read back -----

  private static int select(int reg, int mask, int value, int max) {
    if(value >= 1 && value <= max) psr[reg] = (psr[reg] & ~mask) | value;
    return psr[reg] & mask;
  }

  public static synchronized int primaryAudio(int stream) {
    return select(PSR_AUDIO, 0xff, stream == 0xff ? 1 : stream, 32);
  }

  public static synchronized int secondaryAudio(int stream) {
    return select(PSR_SEC_AUDIO, 0xff, stream == 0xff ? 1 : stream, 32);
  }

  public static synchronized int pgStream(int stream) {
    return select(PSR_PG, 0xfff, stream == 0xfff ? 1 : stream, 255);
  }

  public static synchronized int angle(int angle) {
    return select(PSR_ANGLE, 0xff, angle, 9);
  }

  /**
   * Styles 1 to 25, or 0xff for the player's own style; -1 only reads.
   */
  public static synchronized int textStyle(int style) {
    if(style == 0xff || (style >= 1 && style <= 25)) psr[PSR_STYLE] = style;
    return psr[PSR_STYLE];
  }

  /** Bit 31 of PSR 2. */
  public static synchronized void setPgDisp(boolean on) {
    psr[PSR_PG] = on ? psr[PSR_PG] | 0x80000000 : psr[PSR_PG] & ~0x80000000;
  }

  /** Bit 30 of PSR 2. */
  public static synchronized void setPgPip(boolean on) {
    psr[PSR_PG] = on ? psr[PSR_PG] | 0x40000000 : psr[PSR_PG] & ~0x40000000;
  }

  public static synchronized void setSecAudioDisp(boolean on) {
    secAudioDisp = on;
  }

  public static synchronized boolean getSecAudioDisp() {
    return secAudioDisp;
  }

  // ----- picture in picture -----

  public static synchronized void pip_setDisplay(boolean display) {
    pipDisplay = display;
  }

  public static synchronized boolean pip_getDisplay() {
    return pipDisplay;
  }

  /** The secondary video of this engine always follows the primary video's trick play. */
  public static boolean pip_getIsSyncedDuringTrickPlay() {
    return true;
  }

  public static synchronized void pip_setFullScreen(boolean fullScreen) {
    pipFullScreen = fullScreen;
  }

  public static synchronized boolean pip_getFullScreen() {
    return pipFullScreen;
  }

  public static synchronized void pip_selectStreamNumber(int stream) {
    if(stream >= 1 && stream <= 32) pipStream = stream;
  }

  /** 0xff when no PiP stream is selected. */
  public static synchronized int pip_getCurrentStreamNumber() {
    return pipStream;
  }

  /** Size of the secondary video as coded on the disc. */
  public static Dimension pip_getVideoSize() {
    // This stub gives 1920 by 1080 for every disc and every stream; the size is never read from
    // the loaded playlists.
    return new Dimension(1920, 1080);
  }

  public static synchronized HScreenRectangle pip_getVideoArea() {
    return new HScreenRectangle(pipArea.x, pipArea.y, pipArea.width, pipArea.height);
  }

  public static synchronized void pip_setVideoArea(HScreenRectangle area) {
    pipArea = area;
  }

  /** Starts the given stream, or the selected one when the number is out of range. */
  public static synchronized void pip_start(int stream) {
    pip_selectStreamNumber(stream);
    if(pipStream != 0xff) pipStartedAt = System.nanoTime();
  }

  public static synchronized void pip_stop() {
    pipStartedAt = -1;
  }

  /** Nanoseconds since the PiP presentation started, -1 while stopped. */
  public static synchronized long pip_time() {
    return pipStartedAt < 0 ? -1 : System.nanoTime() - pipStartedAt;
  }
}
