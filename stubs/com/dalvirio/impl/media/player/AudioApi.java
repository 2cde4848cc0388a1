/*
 * Stand-in for the native audio mixer of the playback engine, a device that is not here. It keeps
 * the gain and mute of each type (0 primary, 1 secondary, 2 overall), the secondary audio panning
 * position and the metadata processing switch in memory.
 */
package com.dalvirio.impl.media.player;

class AudioApi {
  private static float[] gain = {1f, 1f, 1f};
  private static boolean[] mute = new boolean[3];
  private static float leftRight = 0f;
  private static float frontRear = 0f;
  private static boolean metaOn = false;

  static synchronized float getGain(int type) {
    return gain[type];
  }

  static synchronized void setGain(int type, float level) {
    gain[type] = level;
  }

  static synchronized boolean getMute(int type) {
    return mute[type];
  }

  static synchronized void setMute(int type, boolean on) {
    mute[type] = on;
  }

  /** Float.NaN keeps that axis where it is. */
  static synchronized void setPosition(float newLeftRight, float newFrontRear) {
    if(!Float.isNaN(newLeftRight)) leftRight = newLeftRight;
    if(!Float.isNaN(newFrontRear)) frontRear = newFrontRear;
  }

  static synchronized float getPosition(boolean isLeftRight) {
    return isLeftRight ? leftRight : frontRear;
  }

  static synchronized void setMetaOn(boolean on) {
    metaOn = on;
  }

  static synchronized boolean isMetaOn() {
    return metaOn;
  }
}
