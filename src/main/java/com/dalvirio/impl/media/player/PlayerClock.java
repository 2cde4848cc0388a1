/*
 * Keeps a player's media time as an anchor pair: mediaStart is the media time at time-base instant
 * tbStart, and while started the media time is mediaStart plus the elapsed time-base nanoseconds
 * times rate. syncStart fixes tbStart, stop folds the elapsed time into mediaStart, and setRate
 * and setMediaTime re-anchor so the time stays continuous. All state is guarded by the clock's
 * monitor.
 */
package com.dalvirio.impl.media.player;

import javax.media.Clock;
import javax.media.ClockStartedError;
import javax.media.ClockStoppedException;
import javax.media.Time;
import javax.media.TimeBase;

/**
 * The clock of a player. Once started, media time runs at the rate from the time-base time given
 * to syncStart; stopped, it stays where it was.
 */
class PlayerClock implements Clock {
  /**
   * Default time base on System.nanoTime, which is monotonic but has an arbitrary origin, so its
   * readings only mean something as differences.
   */
  private static final TimeBase SYSTEM_TIME_BASE = new TimeBase() {
    public Time getTime() {
      return new Time(getNanoseconds());
    }

    public long getNanoseconds() {
      return System.nanoTime();
    }
  };

  private TimeBase timeBase = SYSTEM_TIME_BASE;
  private boolean started;
  private long mediaStart;   // media time at tbStart, or the media time while stopped
  private long tbStart;
  private float rate = 1f;
  private Time stopTime = RESET;

  /** null sets the system time base */
  public synchronized void setTimeBase(TimeBase master) {
    if(started) throw new ClockStartedError("setTimeBase on a started clock");
    timeBase = master != null ? master : SYSTEM_TIME_BASE;
  }

  public synchronized TimeBase getTimeBase() {
    return timeBase;
  }

  public synchronized void syncStart(Time at) {
    if(started) throw new ClockStartedError("syncStart on a started clock");
    tbStart = at.getNanoseconds();
    started = true;
  }

  public synchronized void stop() {
    if(!started) return;
    // Freeze the media time where it is now; read before clearing started, since a stopped clock
    // returns mediaStart unchanged.
    mediaStart = getMediaNanoseconds();
    started = false;
  }

  public synchronized void setStopTime(Time stopTime) {
    this.stopTime = stopTime;
  }

  public synchronized Time getStopTime() {
    return stopTime;
  }

  public synchronized void setMediaTime(Time now) {
    mediaStart = now.getNanoseconds();
    // A started clock counts the new media time from now, replacing any start instant still in the
    // future.
    if(started) tbStart = timeBase.getNanoseconds();
  }

  public Time getMediaTime() {
    return new Time(getMediaNanoseconds());
  }

  /** Before the time-base start time is reached, the media time does not move. */
  public synchronized long getMediaNanoseconds() {
    if(!started) return mediaStart;
    // For example, mediaStart 5 s, rate 2 and 1 s of time base past tbStart give 5 + 2 = 7 s; a
    // negative elapsed, before the start instant, gives 5 s.
    long elapsed = timeBase.getNanoseconds() - tbStart;
    return elapsed <= 0 ? mediaStart : mediaStart + (long) (elapsed * (double) rate);
  }

  /** Started but before the time-base start time, the time left until then; else the media time. */
  public synchronized Time getSyncTime() {
    long now = timeBase.getNanoseconds();
    return started && now < tbStart ? new Time(tbStart - now) : getMediaTime();
  }

  public synchronized Time mapToTimeBase(Time t) throws ClockStoppedException {
    if(!started) throw new ClockStoppedException("mapToTimeBase on a stopped clock");
    return new Time(tbStart + (long) ((t.getNanoseconds() - mediaStart) / (double) rate));
  }

  public synchronized float getRate() {
    return rate;
  }

  /** A started clock goes on from its current media time at the new rate. */
  public synchronized float setRate(float factor) {
    if(started) {
      mediaStart = getMediaNanoseconds();
      // A start instant still in the future is kept; otherwise the anchor moves to now, so the
      // time already run counts at the old rate.
      tbStart = Math.max(tbStart, timeBase.getNanoseconds());
    }
    rate = factor;
    return rate;
  }
}
