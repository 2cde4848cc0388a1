/*
 * Presents a Blu-ray PlayList as a JMF service player and provides the BD-J controls for it:
 * angle, user operation mask, playlist change, playback marks and play items, subtitles,
 * picture-in-picture, media-time events, primary and secondary audio, gain, panning and DVB media
 * selection. Setting a source turns the playlist, play item and mark into a start media time. The
 * controls do their work through PlayerApi, AudioApi and the player status registers. Incoming
 * notify methods pass each playback change to the matching control, which multicasts events to
 * listeners in their caller contexts. A static field, guarded by its own lock, records the player
 * that last acquired prefetch resources.
 */
package com.dalvirio.impl.media.player;

import com.dalvirio.impl.bdj.PlayerApi;
import com.dalvirio.impl.bdmv.PlaylistInfo;
import com.dalvirio.impl.bdmv.TIClip;
import com.dalvirio.impl.bluray.ti.PlayListImpl;
import com.dalvirio.impl.debug.Assert;
import com.dalvirio.impl.dvb.dsmcc.StreamEventListenerManager;
import com.dalvirio.impl.manager.CallbackData;
import com.dalvirio.impl.manager.CallerContext;
import com.dalvirio.impl.manager.CallerContextManager;
import com.dalvirio.impl.manager.ManagerManager;
import com.dalvirio.impl.manager.ServiceManager;
import com.dalvirio.impl.media.presentation.PresentationContext;
import com.dalvirio.impl.media.presentation.ServicePresentation;
import com.dalvirio.impl.media.presentation.ServicePresentationContext;
import com.dalvirio.impl.media.source.PlaylistDataSource;
import com.dalvirio.impl.util.CallerContextEventMulticaster;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.media.ClockStartedError;
import javax.media.Controller;
import javax.media.DataStarvedEvent;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.GainChangeEvent;
import javax.media.GainChangeListener;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.StopAtTimeEvent;
import javax.media.Time;
import javax.media.protocol.DataSource;
import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;
import javax.tv.media.MediaSelectEvent;
import javax.tv.media.MediaSelectListener;
import javax.tv.media.MediaSelectSucceededEvent;
import javax.tv.service.selection.InsufficientResourcesException;
import javax.tv.service.selection.InvalidServiceComponentException;

import org.apache.log4j.Logger;
import org.bluray.media.AngleChangeEvent;
import org.bluray.media.AngleChangeListener;
import org.bluray.media.AngleControl;
import org.bluray.media.AsynchronousPiPControl;
import org.bluray.media.AudioMetadataControl;
import org.bluray.media.InvalidAngleException;
import org.bluray.media.InvalidPlayListException;
import org.bluray.media.OverallGainControl;
import org.bluray.media.PanningChangeEvent;
import org.bluray.media.PanningChangeListener;
import org.bluray.media.PanningControl;
import org.bluray.media.PiPControl;
import org.bluray.media.PiPStatusEvent;
import org.bluray.media.PiPStatusListener;
import org.bluray.media.PlayListChangeControl;
import org.bluray.media.PlaybackControl;
import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;
import org.bluray.media.PrimaryAudioControl;
import org.bluray.media.PrimaryGainControl;
import org.bluray.media.SecondaryAudioControl;
import org.bluray.media.SecondaryGainControl;
import org.bluray.media.StreamNotAvailableException;
import org.bluray.media.SubtitleStyleNotAvailableException;
import org.bluray.media.SubtitlingControl;
import org.bluray.media.TextSubtitleNotAvailableException;
import org.bluray.media.UOMaskTableChangedEvent;
import org.bluray.media.UOMaskTableControl;
import org.bluray.media.UOMaskTableListener;
import org.bluray.media.UOMaskedEvent;
import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.CodingType;
import org.bluray.ti.PlayList;
import org.bluray.ti.Title;
import org.davic.media.LanguageNotAvailableException;
import org.davic.media.MediaTimeEvent;
import org.davic.media.MediaTimeEventControl;
import org.davic.media.MediaTimeEventListener;
import org.davic.media.MediaTimePositionChangedEvent;
import org.davic.media.MediaTimePositionControl;
import org.davic.media.NotAuthorizedException;
import org.dvb.media.DVBMediaSelectControl;
import org.dvb.media.StopByResourceLossEvent;
import org.dvb.media.SubtitleAvailableEvent;
import org.dvb.media.SubtitleListener;
import org.dvb.media.SubtitleNotAvailableEvent;
import org.dvb.media.SubtitleNotSelectedEvent;
import org.dvb.media.SubtitleSelectedEvent;
import org.havi.ui.HScreenRectangle;

/**
 * Service player presenting a Blu-ray PlayList, with the BD-J media controls.
 */
public abstract class AbstractServicePlayer extends AbstractVideoPlayer implements ServicePlayer, ServicePresentationContext {
  /**
   * Shared logger; every debug call is guarded by isDebugEnabled, so the message strings are only
   * built when debug output is on.
   */
  private static final Logger log = Logger.getLogger(AbstractServicePlayer.class);

  /**
   * Player status registers, read with getPSR to learn the current play item, angle, audio streams
   * and subtitle state without asking PlayerApi.
   */
  private RegisterAccess register = RegisterAccess.getInstance();

  /**
   * Stays null until notifyStarted stores the whole playlist's duration; while it is null,
   * getDuration falls back to the superclass value.
   */
  private Time duration;   // total duration of playlist

  /**
   * Named references into the controls array below, so the notify methods and the other controls
   * can reach a given control directly.
   */
  AngleControlImpl angleControl;
  UOMaskTableControlImpl uoMaskTableControl;
  PlayListChangeControlImpl playListChangeControl;
  PlaybackControlImpl playbackControl;
  SubtitlingControlImpl subtitlingControl;
  PiPControlImpl pipControl;
  AsynchronousPiPControlImpl asyncPipControl;
  MediaTimeEventControlImpl mediaTimeEventControl;
  PrimaryAudioControlImpl primaryAudioControl;
  SecondaryAudioControlImpl secondaryAudioControl;
  AudioMetadataControlImpl audioMetadataControl;
  PrimaryGainControlImpl primaryGainControl;
  SecondaryGainControlImpl secondaryGainControl;
  SecondaryPanningControlImpl secondaryPanningControl;
  OverallGainControlImpl overallGainControl;
  DVBMediaSelectControlImpl mediaSelectControl;

  /**
   * Each element creates a control and also stores it in the matching field, except the media-time
   * position control, which has no field. Instance initializers run after the superclass
   * constructor returns and before the constructor body, so every field here is set by the time
   * addControls runs.
   */
  private ControlBase[] controls = {
      overallGainControl = new OverallGainControlImpl(true),
      mediaSelectControl = new DVBMediaSelectControlImpl(true),
      primaryAudioControl = new PrimaryAudioControlImpl(true),
      mediaTimeEventControl = new MediaTimeEventControlImpl(true),
      new MediaTimePositionControlImpl(true),
      subtitlingControl = new SubtitlingControlImpl(true),
      angleControl = new AngleControlImpl(true),
      secondaryAudioControl = new SecondaryAudioControlImpl(true),
      audioMetadataControl = new AudioMetadataControlImpl(true),
      primaryGainControl = new PrimaryGainControlImpl(true),
      secondaryGainControl = new SecondaryGainControlImpl(true),
      secondaryPanningControl = new SecondaryPanningControlImpl(true),
      playbackControl = new PlaybackControlImpl(true),
      playListChangeControl = new PlayListChangeControlImpl(true),
      uoMaskTableControl = new UOMaskTableControlImpl(true),
      pipControl = new PiPControlImpl(true),
      asyncPipControl = new AsynchronousPiPControlImpl(true),
  };

  protected AbstractServicePlayer(CallerContext cc, Object lock) {
    super(cc, lock);
    // Hands the whole controls array, in the order above, to the base player.
    addControls(controls);
  }

  /**
   * Sources that are not a PlaylistDataSource, or that carry no playlist, are rejected before the
   * lock is taken, so the superclass never sees them.
   */
  public void setSource(DataSource source)
      throws IOException, IncompatibleSourceException {
    if(log.isDebugEnabled()) {
      log.debug(getId() + "AbstractServicePlayer.setSource - source = " + source);
    }
    if(!(source instanceof PlaylistDataSource)) {
      throw new IncompatibleSourceException("AbstractServicePlayer requires a PlaylistDataSource");
    }
    PlaylistDataSource pds = (PlaylistDataSource) source;
    if(pds.getPlayList() == null) {
      throw new IncompatibleSourceException("AbstractServicePlayer requires a PlaylistDataSource with valid playlist");
    }
    synchronized(getLock()) {
      // A closed player ignores the new source silently rather than throwing.
      if(isClosed()) return;
      super.setSource(source);
      // The start position comes from PlayerApi.mapToMediaTime, given the playlist id and the play
      // item and mark of the source's locator. It is applied to the presentation when one exists,
      // and to the clock otherwise.
      if (presentation != null) {
        presentation.setMediaTime(new Time(PlayerApi.mapToMediaTime(pds.getPlayList().getId(),
            pds.getBDLocator().getPlayItemId(), pds.getBDLocator().getMarkId())));
      }
      else {
        getClock().setMediaTime(new Time(PlayerApi.mapToMediaTime(pds.getPlayList().getId(),
            pds.getBDLocator().getPlayItemId(), pds.getBDLocator().getMarkId())));
      }
    }
  }

  /**
   * Once notifyStarted has run, this reports the whole-playlist duration instead of the
   * presentation's own value.
   */
  public Time getDuration() {
    if(duration != null) return duration;
    return super.getDuration();
  }

  private ServicePresentation getServicePresentation() {
    return getPresentation();
  }

  /** hook for realize override */
  protected Object doAcquireRealizeResources() {
    if(log.isDebugEnabled()) log.debug(getId() + "doAcquireRealizeResources");
    return null;
  }

  protected void doReleaseRealizedResources() {
    if(log.isDebugEnabled()) log.debug(getId() + "doReleaseRealizedResources");
  }

  /**
   * A non-null result from the superclass is returned at once and leaves currentPlayer unchanged.
   * Otherwise this player becomes the current started player and null is returned.
   */
  protected Object doAcquirePrefetchResources() {
    Object result = super.doAcquirePrefetchResources();
    if(result != null) return result;
    synchronized(currentPlayerLock) {
      currentPlayer = this;
    }
    return null;
  }

  /**
   * currentPlayer is cleared only while it still points at this player, so releasing an older
   * player cannot erase a newer one. The field is cleared before the superclass releases its
   * resources.
   */
  protected void doReleasePrefetchedResources() {
    synchronized(currentPlayerLock) {
      if(currentPlayer == this) currentPlayer = null;
    }
    super.doReleasePrefetchedResources();
  }

  /**
   * Passes the stop time to PlayerApi in nanoseconds and always reports success. For example, a
   * stop time of 2 seconds is sent as 2,000,000,000.
   */
  protected boolean doSetStopTime(Time stopTime) {
    PlayerApi.setStopTime(stopTime.getNanoseconds());
    return true;
  }

  /**
   * Uses the low 16 bits of PSR 7 (the play item id) as an index into the playlist's clips array.
   * For example, PSR 7 = 0x00010002 gives index 2, the third clip. A missing playlist info or an
   * index at or past the end returns null, which callers treat as having no streams.
   */
  private TIClip getCurrentTIClip() {
    PlaylistInfo ti = ((PlayListImpl) getPlayList()).getPlaylistInfo();
    if(ti != null) {
      int clipNum = register.getPSR(7) & 0xffff;   // PS register 7, playItemId
      if(clipNum >= 0 && clipNum < ti.clips.length) {
        return ti.clips[clipNum];
      }
    }
    return null;
  }

  /**
   * Returns null when no source is set or when the source is not a PlaylistDataSource.
   */
  private PlayList getPlayList() {
    DataSource source = getSource();
    if(source instanceof PlaylistDataSource) {
      return ((PlaylistDataSource) source).getPlayList();
    }
    return null;
  }

  /**
   * The DurationUpdateEvent is posted before the superclass is told that playback started.
   */
  public void notifyStarted() {
    PlaylistInfo pi = ((PlayListImpl) getPlayList()).getPlaylistInfo();
    // replace the real presentation's duration with the whole playlist's duration
    duration = new Time(pi.duration);
    postEvent(new DurationUpdateEvent(this, duration));
    super.notifyStarted();
  }

  /**
   * Has no effect unless the player is started. True stops the player with an EndOfMediaEvent and
   * false stops it with a DataStarvedEvent. Both events target Prefetched and carry the current
   * media time.
   */
  public void notifyEndOfMedia(boolean endOfMedia) {
    synchronized(getLock()) {
      if(isStarted()) {
        if(endOfMedia) {
          stop(new EndOfMediaEvent(this, Controller.Started, Controller.Started,
              Controller.Prefetched, getMediaTime()));
        }
        else {
          stop(new DataStarvedEvent(this, Controller.Started, Controller.Started,
              Controller.Prefetched, getMediaTime()));
        }
      }
    }
  }

  /**
   * Forwards to the UO mask control, which multicasts a UOMaskedEvent carrying the operation
   * number.
   */
  public void notifyUOMasked(int mask) {
    uoMaskTableControl.notifyUOMasked(mask);
  }

  public void notifyUOTableChanged() {
    uoMaskTableControl.notifyUOTableChanged();
  }

  /**
   * The steps run in this order. Playback listeners hear of the new play item first. Subtitle
   * availability is then worked out from the new clip, and counts as available only when the
   * clip's pgStreams array exists and is non-empty. Last, media select listeners receive the full
   * current selection, with the new play item in its locator.
   */
  public void notifyPlayItemChanged(int newPlayItem) {
    playbackControl.notifyPlaybackPlayItem(newPlayItem);
    TIClip ti = getCurrentTIClip();
    boolean subtitlesAvailable = ti != null && ti.pgStreams != null && ti.pgStreams.length > 0;
    subtitlingControl.notifySubtitleAvailable(subtitlesAvailable);
    mediaSelectControl.notifyMediaSelect();
  }

  /**
   * Stream event listeners registered for this playlist id and mark are told first, then playback
   * listeners receive a PlaybackMarkEvent. Without a playlist, only the playback listeners are
   * told.
   */
  public void notifyPlayMarkChanged(int newMark) {
    PlayList pl = getPlayList();
    if(pl != null) {
      StreamEventListenerManager.getInstance().notifyListener(pl.getId(), newMark);
    }
    playbackControl.notifyPlaybackMark(newMark);
  }

  public void notifyAngleChanged(int angle) {
    angleControl.notifyAngleChange(angle);
  }

  /**
   * The PiP control and the asynchronous PiP control each hold their own listener set, so the
   * status is posted to both.
   */
  public void notifyPipStatus(boolean enabled) {
    pipControl.notifyPiPStatus(enabled);
    asyncPipControl.notifyPiPStatus(enabled);
  }

  public void notifySubtitleStatus(boolean enabled) {
    subtitlingControl.notifySubtitleStatus(enabled);
  }

  /**
   * Runs the callbacks of every registration made for exactly this media time.
   */
  public void notifyMediaTimeEvent(long instant) {
    mediaTimeEventControl.notify(instant);
  }

  /**
   * Stops the player with a StopAtTimeEvent carrying the time reached, then wakes all threads
   * waiting on the clock's monitor. notifyAll may only be called while holding that monitor, which
   * is why it sits inside the synchronized block.
   */
  public void notifyStopTimeEvent(long time) {
    stop(new StopAtTimeEvent(this, Controller.Started, Controller.Prefetched, Controller.Prefetched, new Time(time)));
    synchronized(getClock()) {
      getClock().notifyAll();
    }
  }

  /**
   * A rate reported by the playback side is applied only when it differs from the current rate, so
   * an unchanged rate never reaches clockSetRate.
   */
  public void notifyPlayRateChanged(float rate) {
    if(getRate() != rate) {
      clockSetRate(rate, true);
    }
  }

  public void notifyStreamChanged(String type, int stream) {
    if(stream < 0) return;
    if(type.equals("P") && stream == 0xfff) return;
    if(stream == 0xff) return;
    if(type.equals("V2") && stream == 0xfe) return;

    mediaSelectControl.notifyMediaSelect(type + ":" + stream);

    // When the primary subtitle selection changes while subtitling is on,
    // report the subtitle as selected
    if(type.equals("P") && subtitlingControl.isSubtitlingOn()) {
      subtitlingControl.notifySubtitleStatus(true);
    }
  }

  /**
   * Registers every pending media-time event, and the current stop time, with PlayerApi again, so
   * that its registrations match what this player holds.
   */
  public void syncMediaTimeEvents() {
    mediaTimeEventControl.syncMediaTimeEvents();
    PlayerApi.setStopTime(getStopTime().getNanoseconds());
  }

  /**
   * Shared by all instances. It holds the player that most recently acquired prefetch resources,
   * or null, and is read and written only under currentPlayerLock.
   */
  private static AbstractServicePlayer currentPlayer = null;
  private static final Object currentPlayerLock = new Object();

  public static AbstractServicePlayer getCurrentStartedPlayer() {
    synchronized(currentPlayerLock) {
      return currentPlayer;
    }
  }

  /**
   * Acts only in the Started state. When resources are lost, they are marked withdrawn and
   * PlayerApi is paused, unless they were already withdrawn. Otherwise, a subcontext change stops
   * the player with a StopByResourceLossEvent targeting Realized. A main title change unpauses a
   * withdrawn player and then reports the resources regained; a player that still holds its
   * resources is left alone.
   */
  public void notifyTitleChange(boolean loseResource, boolean subcontext) {
    synchronized(getLock()) {
      if(getState() != Controller.Started) return;
      if(loseResource) {
        if(resourcesAreWithdrawn()) return;
        lostResource();
        PlayerApi.setPause(true);
      }
      else {
        if(subcontext) {
          stop(new StopByResourceLossEvent(this, Controller.Started, Controller.Realized,
              Controller.Realized, getSource().getLocator()));
        }
        else {
          if(!resourcesAreWithdrawn()) return;
          PlayerApi.setPause(false);
          regainedResource();
        }
      }
    }
  }

  /**
   * Implements the PiPControl
   */
  private class PiPControlImpl extends ControlBase implements PiPControl {
    /**
     * PiPStatusEvent listeners of this control. AsynchronousPiPControlImpl inherits the field, so
     * each instance gets its own multicaster.
     */
    private CallerContextEventMulticaster multicaster = new PiPControlEventDispatcher();

    PiPControlImpl(boolean enabled) {
      super(enabled);
    }

    public void setDisplay(boolean displayPip) {
      PlayerApi.pip_setDisplay(displayPip);
    }

    public boolean getDisplay() {
      return PlayerApi.pip_getDisplay();
    }

    public boolean getIsSyncedDuringTrickPlay() {
      return PlayerApi.pip_getIsSyncedDuringTrickPlay();
    }

    /**
     * A null listener is rejected with NullPointerException. Adding and removing listeners happen
     * under the player lock.
     */
    public void addPiPStatusListener(PiPStatusListener listener) {
      if(listener == null) {
        throw new NullPointerException("null PiPStatusListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.addListenerOnce(listener);
      }
    }

    public void removePiPStatusListener(PiPStatusListener listener) {
      if(listener == null) {
        throw new NullPointerException("null PiPStatusListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.removeListener(listener);
      }
    }

    private void postEvent(PiPStatusEvent event) {
      multicaster.multicast(event);
    }

    /**
     * Posts the new status with this control as the event source.
     */
    void notifyPiPStatus(boolean enabled) {
      postEvent(new PiPStatusEvent(enabled, this));
    }

    protected void release() {
      multicaster.cleanup();
    }

    public void setFullScreen(boolean fullScreenAudio) {
      PlayerApi.pip_setFullScreen(fullScreenAudio);
    }

    public boolean getFullScreen() {
      return PlayerApi.pip_getFullScreen();
    }

    /**
     * Only stream numbers 1 to 32 are accepted. The stream is requested from PlayerApi and then
     * read back. If the number reported differs, for example 7 was asked for but 3 is still
     * playing, StreamNotAvailableException is thrown.
     */
    public void selectStreamNumber(int streamNumber) throws StreamNotAvailableException {
      if(streamNumber < 1 || streamNumber > 32) {
        throw new StreamNotAvailableException();
      }
      PlayerApi.pip_selectStreamNumber(streamNumber);
      if(getCurrentStreamNumber() != streamNumber) {
        throw new StreamNotAvailableException();
      }
    }

    /**
     * PlayerApi values of 0xFE and above are reported as -1. notifyMediaSelect leaves V2 out of
     * the selection when this returns -1.
     */
    public int getCurrentStreamNumber() {
      int stream = PlayerApi.pip_getCurrentStreamNumber();
      if(stream >= 0xFE) {
        return -1;
      }
      else {
        return stream;
      }
    }

    public Dimension getInputVideoSize() {
      return PlayerApi.pip_getVideoSize();
    }

    /**
     * The on-screen area is converted to pixels using the video device's current configuration. A
     * disabled control returns null, although the conversion has already run.
     */
    public Dimension getVideoSize() {
      HScreenRectangle videoAreaOnScreen = getActiveVideoAreaOnScreen();
      Rectangle pixelArea = Util.toRectangle(AbstractServicePlayer.this.getVideoDevice().getCurrentConfiguration(),
          videoAreaOnScreen);
      return isEnabled() ? pixelArea.getSize() : null;
    }

    public HScreenRectangle getActiveVideoArea() {
      return getTotalVideoArea();
    }

    public HScreenRectangle getActiveVideoAreaOnScreen() {
      return getTotalVideoAreaOnScreen();
    }

    public HScreenRectangle getTotalVideoArea() {
      return PlayerApi.pip_getVideoArea();
    }

    /**
     * Under the player lock, the PiP area from PlayerApi is passed to Util.clipToRect together
     * with the full-screen rectangle 0,0,1,1. A null area gives null.
     */
    public HScreenRectangle getTotalVideoAreaOnScreen() {
      HScreenRectangle result;
      synchronized(AbstractServicePlayer.this.getLock()) {
        HScreenRectangle area = getTotalVideoArea();
        result = (area != null) ? Util.clipToRect(area, new HScreenRectangle(0f, 0f, 1f, 1f)) : null;
      }
      return result;
    }

    // ----- clipping and scaling -----
    public boolean supportsClipping() {
      // Clipping is not supported, so the clip region methods below return null.
      return false;
    }

    public Rectangle setClipRegion(Rectangle clipRegion) {
      return null;
    }

    public Rectangle getClipRegion() {
      return null;
    }

    public float[] supportsArbitraryHorizontalScaling() {
      // Any scaling factor from 0.001 to 1000 is reported for both axes, while the fixed factor
      // lists are null.
      return new float[] {0.001f, 1000f};
    }

    public float[] supportsArbitraryVerticalScaling() {
      return new float[] {0.001f, 1000f};
    }

    public float[] getHorizontalScalingFactors() {
      return null;
    }

    public float[] getVerticalScalingFactors() {
      return null;
    }

    public byte getPositioningCapability() {
      return 0;
    }
  }

  private static class PiPControlEventDispatcher extends CallerContextEventMulticaster {
    public void dispatch(EventListener l, EventObject e) {
      if(l instanceof PiPStatusListener && e instanceof PiPStatusEvent) {
        ((PiPStatusListener) l).piPStatusChange((PiPStatusEvent) e);
      }
      else {
        Assert.condition(false, "listener or event of incorrect type");
      }
    }
  }

  /**
   * Implementation of the AsynchronousPiPControl, starting the last
   * selected stream
   */
  private class AsynchronousPiPControlImpl extends PiPControlImpl implements AsynchronousPiPControl {
    /**
     * The stream chosen by the last successful selectStreamNumber. It is 0 until such a call, and
     * start passes whatever value it holds to PlayerApi.
     */
    private int cachedStreamNumber = 0;

    AsynchronousPiPControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * The cache is updated only after the superclass selection succeeds, because its exception
     * skips the assignment.
     */
    public void selectStreamNumber(int streamNumber) throws StreamNotAvailableException {
      super.selectStreamNumber(streamNumber);
      this.cachedStreamNumber = streamNumber;
    }

    public void start() {
      PlayerApi.pip_start(cachedStreamNumber);
    }

    public void pause() {
    }

    public boolean resume() {
      return false;
    }

    public Time getElapsedTime() {
      long elapsed = PlayerApi.pip_time();
      // A negative elapsed time from PlayerApi is reported as null.
      return (elapsed >= 0) ? new Time(elapsed) : null;
    }

    public void stop() {
      PlayerApi.pip_stop();
    }
  }

  private class UOMaskTableControlImpl extends ControlBase implements UOMaskTableControl {
    private CallerContextEventMulticaster multicaster = new UOMaskTableControlEventDispatcher();

    UOMaskTableControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * Changes to the listener set are ignored on a closed player. Unlike the other controls, this
     * one does not check for a null listener.
     */
    public void addUOMaskTableEventListener(UOMaskTableListener listener) {
      synchronized(AbstractServicePlayer.this.getLock()) {
        if(AbstractServicePlayer.this.isClosed()) return;
        multicaster.addListenerOnce(listener);
      }
    }

    public void removeUOMaskTableEventListener(UOMaskTableListener listener) {
      synchronized(AbstractServicePlayer.this.getLock()) {
        if(AbstractServicePlayer.this.isClosed()) return;
        multicaster.removeListener(listener);
      }
    }

    private void postEvent(EventObject event) {
      multicaster.multicast(event);
    }

    protected void release() {
      multicaster.cleanup();
    }

    /**
     * Spreads the 64-bit mask from PlayerApi into flags, where index i reads bit 63 - i, so the
     * most significant bit goes to index 0. For example, mask 1L << 63 sets only result[0], and
     * mask 1 sets only result[63].
     */
    public boolean[] getMaskedUOTable() {
      long mask = PlayerApi.uoMaskTable();
      boolean[] result = new boolean[64];
      for(int i = 63; i >= 0; i--) {
        result[i] = ((mask & (1L << (63 - i))) != 0);
      }
      return result;
    }

    private void notifyUOMasked(int operation) {
      postEvent(new UOMaskedEvent(this, operation));
    }

    private void notifyUOTableChanged() {
      postEvent(new UOMaskTableChangedEvent(this));
    }
  }

  private static class UOMaskTableControlEventDispatcher extends CallerContextEventMulticaster {
    /**
     * UOMaskedEvent goes to receiveUOMaskedEvent and UOMaskTableChangedEvent goes to
     * receiveUOMaskTableChangedEvent. Any other listener or event fails the assertion.
     */
    public void dispatch(EventListener l, EventObject e) {
      if(l instanceof UOMaskTableListener) {
        if(e instanceof UOMaskedEvent) {
          ((UOMaskTableListener) l).receiveUOMaskedEvent((UOMaskedEvent) e);
          return;
        }
        if(e instanceof UOMaskTableChangedEvent) {
          ((UOMaskTableListener) l).receiveUOMaskTableChangedEvent((UOMaskTableChangedEvent) e);
          return;
        }
      }

      Assert.condition(false, "listener or event of incorrect type");
    }
  }

  /**
   * Switches the player's source to another PlayList of the current title
   * while the player is not started
   */
  private class PlayListChangeControlImpl extends ControlBase implements PlayListChangeControl {
    PlayListChangeControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * The id must name a playlist of the current title, or InvalidPlayListException is thrown. The
     * source is built outside the lock. Inside the lock, a started player throws
     * ClockStartedError, and any exception from setSource is dropped.
     */
    public void selectPlayList(PlayList playlist) throws InvalidPlayListException, ClockStartedError {
      playlist = checkPlayList(playlist.getId());
      PlaylistDataSource source = new PlaylistDataSource(playlist);
      synchronized(AbstractServicePlayer.this.getLock()) {
        if(AbstractServicePlayer.this.isStarted()) throw new ClockStartedError();
        try {
          AbstractServicePlayer.this.setSource(source);
        }
        catch(Exception ex) {
          // no throws clause for it, exceptions are ignored
        }
      }
    }

    /**
     * Works like the PlayList variant. A locator whose playlist id is -1 throws
     * InvalidLocatorException. The locator goes into the source, so setSource starts at its play
     * item and mark.
     */
    public void selectPlayList(BDLocator locator) throws InvalidPlayListException, InvalidLocatorException, ClockStartedError {
      int id = locator.getPlayListId();
      if(id == -1) {
        throw new InvalidLocatorException(locator);
      }
      PlayList playlist = checkPlayList(id);
      PlaylistDataSource source = new PlaylistDataSource(playlist, locator);
      synchronized(AbstractServicePlayer.this.getLock()) {
        if(AbstractServicePlayer.this.isStarted()) throw new ClockStartedError();
        try {
          AbstractServicePlayer.this.setSource(source);
        }
        catch(Exception ex) {
          // no throws clause for it, exceptions are ignored
        }
      }
    }

    public BDLocator getCurrentPlayList() {
      PlayList playList = getPlayList();
      // Null when no playlist source is set.
      return playList != null ? (BDLocator) playList.getLocator() : null;
    }

    /**
     * Searches the playlists of the title currently selected in the ServiceManager's service
     * context and takes the first one whose id matches.
     */
    private PlayList checkPlayList(int playListId) throws InvalidPlayListException {
      Title title =
      (Title) ((ServiceManager) ManagerManager.getInstance(ServiceManager.class)).
          getServiceContext().getService();
      PlayList[] pl = title.getPlayLists();
      PlayList playList = null;
      for(int i = 0; i < pl.length; i++) {
        if(playListId == pl[i].getId()) {
          playList = pl[i];
          break;
        }
      }
      if(playList == null) {
        throw new InvalidPlayListException();
      }

      return playList;
    }

  }

  /**
   * Implements the PlaybackControl, notifying listeners when the
   * playItem or playMark changes. Also skipping to a mark.
   */
  private class PlaybackControlImpl extends ControlBase implements PlaybackControl {
    private CallerContextEventMulticaster multicaster = new PlaybackControlEventDispatcher();

    PlaybackControlImpl(boolean enabled) {
      super(enabled);
    }

    public void addPlaybackControlListener(PlaybackListener listener) {
      if(listener == null) {
        throw new NullPointerException("null PlaybackListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.addListenerOnce(listener);
      }
    }

    public void removePlaybackControlListener(PlaybackListener listener) {
      if(listener == null) {
        throw new NullPointerException("null PlaybackListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.removeListener(listener);
      }
    }

    private void postEvent(EventObject event) {
      multicaster.multicast(event);
    }

    private void notifyPlaybackMark(int newMark) {
      postEvent(new PlaybackMarkEvent(this, newMark));
    }

    private void notifyPlaybackPlayItem(int newPlayItem) {
      postEvent(new PlaybackPlayItemEvent(this, newPlayItem));
    }

    protected void release() {
      multicaster.cleanup();
    }

    /**
     * Only mark types ENTRYMARK and LINKPOINT are accepted.
     */
    public boolean skipToNextMark(int type) throws IllegalArgumentException {
      if(type != ENTRYMARK && type != LINKPOINT) {
        throw new IllegalArgumentException("The type of Mark is not ENTRYMARK or LINKPOINT");
      }
      // Returns PlayerApi's result unchanged.
      return PlayerApi.skipToNextMark(type);
    }

    public boolean skipToPreviousMark(int type) throws IllegalArgumentException {
      if(type != ENTRYMARK && type != LINKPOINT) {
        throw new IllegalArgumentException("The type of Mark is not ENTRYMARK or LINKPOINT");
      }
      return PlayerApi.skipToPreviousMark(type);
    }

    /**
     * Missing playlist info makes the call a silent no-op. Otherwise the id must index the
     * playlist's marks: with 4 marks, ids 0 to 3 are accepted and 4 throws
     * IllegalArgumentException.
     */
    public void skipToMark(int markId) throws IllegalArgumentException {
      PlaylistInfo ti = ((PlayListImpl) getPlayList()).getPlaylistInfo();
      if(ti == null) {
        return;
      }
      if(markId >= 0 && markId < ti.marks.length) {
        PlayerApi.skipToMark(markId);
      }
      else {
        throw new IllegalArgumentException("PlayMark " + markId + "does not exist within the current PlayList");
      }

    }

    /**
     * Asking for the play item already held in PSR 7 returns at once, before the playlist info is
     * read. Missing info and playlist types 2 and 3 are also silent no-ops. Any other id must
     * index the clips array, or IllegalArgumentException is thrown.
     */
    public void skipToPlayItem(int playItemId) throws IllegalArgumentException {
      if(playItemId == (register.getPSR(7) & 0xffff)) return;   // already current
      PlaylistInfo ti = ((PlayListImpl) getPlayList()).getPlaylistInfo();
      if(ti == null) {
        return;
      }
      if(ti.type == 2 || ti.type == 3) {
        return; // no play item skipping for playlist types 2 and 3
      }
      if(playItemId >= 0 && playItemId < ti.clips.length) {
        PlayerApi.skipToPlayItem(playItemId);
        return;
      }
      throw new IllegalArgumentException("PlayItem " + playItemId + "does not exist within the current PlayList");
    }

  }

  private static class PlaybackControlEventDispatcher extends CallerContextEventMulticaster {
    /**
     * PlaybackMarkEvent goes to markReached and PlaybackPlayItemEvent goes to playItemReached. Any
     * other listener or event fails the assertion.
     */
    public void dispatch(EventListener l, EventObject e) {
      if(l instanceof PlaybackListener) {
        if(e instanceof PlaybackMarkEvent) {
          ((PlaybackListener) l).markReached((PlaybackMarkEvent) e);
          return;
        }

        if(e instanceof PlaybackPlayItemEvent) {
          ((PlaybackListener) l).playItemReached((PlaybackPlayItemEvent) e);
          return;
        }
      }

      Assert.condition(false, "listener or event of incorrect type");
    }
  }

  private static class PanningChangeEventDispatcher extends CallerContextEventMulticaster {
    /**
     * Delivers to panningChange only when both the listener and the event have the panning types;
     * otherwise the assertion fails.
     */
    public void dispatch(EventListener l, EventObject e) {
      if(l instanceof PanningChangeListener && e instanceof PanningChangeEvent) {
        ((PanningChangeListener) l).panningChange((PanningChangeEvent) e);
      }
      else {
        Assert.condition(false, "listener or event of incorrect type");
      }
    }
  }

  private static class GainChangeEventDispatcher extends CallerContextEventMulticaster {
    /**
     * Delivers to gainChange only when both the listener and the event have the gain types;
     * otherwise the assertion fails.
     */
    public void dispatch(EventListener l, EventObject e) {
      if(l instanceof GainChangeListener && e instanceof GainChangeEvent) {
        ((GainChangeListener) l).gainChange((GainChangeEvent) e);
      }
      else {
        Assert.condition(false, "listener or event of incorrect type");
      }
    }
  }

  /** Common implementation base for PanningControls */
  protected abstract class ServicePanningControlImpl extends ControlBase implements PanningControl {
    protected CallerContextEventMulticaster panningChangeMulticaster =
        new PanningChangeEventDispatcher();

    public ServicePanningControlImpl(boolean enabled) {
      super(enabled);
    }

    public void addPanningChangeListener(PanningChangeListener listener) {
      // Listeners are added with addListenerMulti, and no null check is made.
      panningChangeMulticaster.addListenerMulti(listener);
    }

    public void removePanningChangeListener(PanningChangeListener listener) {
      panningChangeMulticaster.removeListener(listener);
    }

    /**
     * Float.NaN is passed for the axis not given. The event that follows reads both axes back from
     * AudioApi.
     */
    public void setLeftRight(float leftRight) {
      AudioApi.setPosition(leftRight, Float.NaN);
      postEvent();
    }

    public void setFrontRear(float frontRear) {
      AudioApi.setPosition(Float.NaN, frontRear);
      postEvent();
    }

    public void setPosition(float leftRight, float frontRear) {
      AudioApi.setPosition(leftRight, frontRear);
      postEvent();
    }

    /**
     * The arguments are ignored; the event carries the position that AudioApi reports.
     */
    public void notifyPositionChanged(float leftRight, float frontRear) {
      postEvent();
    }

    public float getFrontRear() {
      return AudioApi.getPosition(false);
    }

    public float getLeftRight() {
      return AudioApi.getPosition(true);
    }

    protected void release() {
      panningChangeMulticaster.cleanup();
    }

    /**
     * The event is built from getLeftRight and getFrontRear, so listeners receive the position
     * AudioApi holds now rather than the value requested.
     */
    private void postEvent() {
      panningChangeMulticaster.multicast(new PanningChangeEvent(this, getLeftRight(), getFrontRear()));
    }
  }

  private class SecondaryPanningControlImpl extends ServicePanningControlImpl {

    SecondaryPanningControlImpl(boolean enabled) {
      super(enabled);
    }
  }

  /** Common implementation base for GainControls */
  protected abstract class ServiceGainControlImpl extends ControlBase implements GainControl {
    protected CallerContextEventMulticaster gainChangeMulticaster =
        new GainChangeEventDispatcher();

    /**
     * Chooses the AudioApi channel this control drives for gain and mute. The subclasses in this
     * file return 0 for primary, 1 for secondary and 2 for overall.
     */
    abstract int getType();

    ServiceGainControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * Setting the mute state the channel already has does nothing and posts no event.
     */
    public void setMute(boolean mute) {
      if(AudioApi.getMute(getType()) == mute) return;
      AudioApi.setMute(getType(), mute);
      postEvent();
    }

    public boolean getMute() {
      return AudioApi.getMute(getType());
    }

    /**
     * dB is clamped to the range -120 to 0 and turned into a linear level as 10^(dB/20); -120 maps
     * straight to level 0. For example, -20 dB gives level 0.1, and +6 dB is clamped to 0, giving
     * level 1. The clamped dB is returned, not the value AudioApi ends up with.
     */
    public float setDB(float dB) {
      if(dB > 0f) dB = 0f;
      if(dB < -120f) dB = -120f;
      setLevel(dB <= -120f ? 0f : levelFromGain(dB));
      return dB;
    }

    /**
     * The level is limited to 0.000001..1 and converted with 20·log10(level), so a level of 0
     * gives -120 dB instead of negative infinity. For example, level 0.5 gives about -6.02 dB.
     */
    public float getDB() {
      float level = getLevel();
      if(level > 1f) level = 1f;
      if(level < 0.000001f) level = 0.000001f;
      return gainFromLevel(level);
    }

    /**
     * Only the upper bound is applied here: levels above 1 become 1. AudioApi is written, and an
     * event posted, only when the new level differs from the current gain by more than 0.0000001,
     * so setting the same level again is silent.
     */
    public float setLevel(float level) {
      if(level > 1f) level = 1f;
      if(Math.abs(level - AudioApi.getGain(getType())) > 0.0000001f) {
        AudioApi.setGain(getType(), level);
        postEvent();
      }
      return level;
    }

    public float getLevel() {
      return AudioApi.getGain(getType());
    }

    public void addGainChangeListener(GainChangeListener listener) {
      gainChangeMulticaster.addListenerMulti(listener);
    }

    public void removeGainChangeListener(GainChangeListener listener) {
      gainChangeMulticaster.removeListener(listener);
    }

    protected void release() {
      gainChangeMulticaster.cleanup();
    }

    private float gainFromLevel(float level) {
      // log10 is computed as the ratio of natural logarithms, after the level is limited to 0..1.
      return (float) (20.0 * (Math.log(Math.min(Math.max(level, 0f), 1f)) / Math.log(10.0)));
    }

    private float levelFromGain(float gain) {
      // The result is limited to 0..1, although with dB at most 0 it is already within that range.
      return Math.min(Math.max((float) Math.pow(10.0, gain / 20f), 0f), 1f);
    }

    private void postEvent() {
      // Mute, dB and level are read through the overridable getters, so a subclass that overrides
      // getMute reports its own mute state.
      gainChangeMulticaster.multicast(new GainChangeEvent(this, getMute(), getDB(), getLevel()));
    }
  }

  private class SecondaryGainControlImpl extends ServiceGainControlImpl implements SecondaryGainControl {
    SecondaryGainControlImpl(boolean enabled) {
      super(enabled);
    }

    int getType() {
      return 1;
    }

    /**
     * Mute is tied to the secondary audio display flag in reverse: muting switches the display
     * off, and getMute reads the flag inverted. Gain still goes through AudioApi channel 1.
     */
    public void setMute(boolean mute) {
      PlayerApi.setSecAudioDisp(!mute);
    }

    public boolean getMute() {
      return !PlayerApi.getSecAudioDisp();
    }
  }

  private class PrimaryGainControlImpl extends ServiceGainControlImpl implements PrimaryGainControl {
    PrimaryGainControlImpl(boolean enabled) {
      super(enabled);
    }

    int getType() {
      return 0;
    }
  }

  /** Switches audio metadata processing on and off */
  private class AudioMetadataControlImpl extends ControlBase implements AudioMetadataControl {
    AudioMetadataControlImpl(boolean enabled) {
      super(enabled);
    }

    public void setMetaDataProcessingOn(boolean processingOn) {
      // Forwards the flag to AudioApi; isMetaDataProcessingOn reads it back from there.
      AudioApi.setMetaOn(processingOn);
    }

    public boolean isMetaDataProcessingOn() {
      return AudioApi.isMetaOn();
    }
  }

  private class SecondaryAudioControlImpl extends ControlBase implements SecondaryAudioControl {
    SecondaryAudioControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * Languages come from the current clip's secondary audio streams, in stream order, so index i
     * is stream number i + 1. With no clip, an empty array is returned.
     */
    public String[] listAvailableLanguages() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        String[] result = new String[ti.secAudioStreams.length];
        for(int i = 0; i < result.length; i++) {
          result[i] = ti.secAudioStreams[i].lang;
        }
        return result;
      }
      return new String[0];
    }

    /**
     * Example: with languages {"eng", "jpn"}, "jpn" has index 1, so stream 2 is requested. A
     * missing language, or any other stream reported back, throws LanguageNotAvailableException.
     * indexOf finds the first match, so a language listed twice always selects the lower stream.
     */
    public void selectLanguage(String language) throws LanguageNotAvailableException, NotAuthorizedException {
      int index = Arrays.asList(listAvailableLanguages()).indexOf(language);
      if(index == -1) throw new LanguageNotAvailableException();
      int stream = PlayerApi.secondaryAudio(1 + index);
      if(stream != index + 1) throw new LanguageNotAvailableException();
    }

    /**
     * A stream number outside 1..stream count, or no clip info, gives an empty string.
     */
    public String getCurrentLanguage() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        int stream = getCurrentStreamNumber();
        if(stream > 0 && stream <= ti.secAudioStreams.length) {
          return ti.secAudioStreams[stream - 1].lang;
        }
      }
      return "";
    }

    public String selectDefaultLanguage() throws NotAuthorizedException {
      // Passes 0xff instead of a stream number. The stream PlayerApi returns is then turned into
      // its language, or into an empty string when it is out of range.
      int stream = PlayerApi.secondaryAudio(0xff);
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        if(stream > 0 && stream <= ti.secAudioStreams.length) {
          return ti.secAudioStreams[stream - 1].lang;
        }
      }
      return "";
    }

    public void selectStreamNumber(int streamNumber) throws StreamNotAvailableException {
      // The request fails when PlayerApi reports a stream other than the one asked for.
      if(PlayerApi.secondaryAudio(streamNumber) != streamNumber) {
        throw new StreamNotAvailableException();
      }
    }

    /**
     * Stream numbers start at 1: three streams give {1, 2, 3}.
     */
    public int[] listAvailableStreamNumbers() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        int[] result = new int[ti.secAudioStreams.length];
        for(int i = 0; i < result.length; i++) {
          result[i] = 1 + i;
        }
        return result;
      }
      return new int[0];
    }

    public int getCurrentStreamNumber() {
      // Low 8 bits of PSR 14. notifyMediaSelect leaves A2 out when this is 0xff.
      return (register.getPSR(14) & 0xff);
    }
  }

  /**
   * Implements AngleControl for a TI.
   */
  private class AngleControlImpl extends ControlBase implements AngleControl {
    private CallerContextEventMulticaster multicaster = new AngleControlEventDispatcher();

    AngleControlImpl(boolean enabled) {
      super(enabled);
    }

    public void addAngleChangeListener(AngleChangeListener listener) {
      if(listener == null) {
        throw new NullPointerException("null AngleChangeListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        // Angle listeners are added with addListenerMulti under the player lock, after the null
        // check.
        multicaster.addListenerMulti(listener);
      }
    }

    public void removeAngleChangeListener(AngleChangeListener listener) {
      if(listener == null) {
        throw new NullPointerException("null AngleChangeListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.removeListener(listener);
      }
    }

    private void postEvent(AngleChangeEvent event) {
      multicaster.multicast(event);
    }

    private void notifyAngleChange(int newAngleNum) {
      postEvent(new AngleChangeEvent(this, newAngleNum));
    }

    protected void release() {
      multicaster.cleanup();
    }

    public int getAvailableAngles() {
      TIClip ti = getCurrentTIClip();
      // Reports 1 when no clip info is available.
      return ti == null ? 1 : ti.angles;
    }

    public int getCurrentAngle() {
      // Low 8 bits of PSR 3.
      return (register.getPSR(3) & 0xff);
    }

    public void selectAngle(int newAngleNumber) throws InvalidAngleException {
      // Throws when PlayerApi reports an angle other than the one requested.
      if(PlayerApi.angle(newAngleNumber) != newAngleNumber) {
        throw new InvalidAngleException();
      }
    }

    public void selectDefaultAngle() {
      // Requests angle 1 and does not check the result.
      PlayerApi.angle(1);
    }
  }

  private static class AngleControlEventDispatcher extends CallerContextEventMulticaster {
    public void dispatch(EventListener l, EventObject e) {
      if(l instanceof AngleChangeListener && e instanceof AngleChangeEvent) {
        ((AngleChangeListener) l).angleChange((AngleChangeEvent) e);
      }
      else {
        Assert.condition(false, "listener or event of incorrect type");
      }

    }
  }

  private class SubtitlingControlImpl extends ControlBase implements SubtitlingControl {
    private CallerContextEventMulticaster multicaster = new SubtitlingControlEventDispatcher();

    SubtitlingControlImpl(boolean enabled) {
      super(enabled);
    }
    // ----- PiP display -------------------------------------------------------------------

    public boolean isPipSubtitleMode() {
      // Reads bit 30 (mask 0x40000000) of PSR 2.
      return (register.getPSR(2) & 0x40000000) != 0;
    }

    /**
     * Returns the mode requested, not a value read back from the register.
     */
    public boolean setPipSubtitleMode(boolean on) {
      PlayerApi.setPgPip(on);
      return on;
    }

    // ----- stream selection by language --------------------------------

    public String[] listAvailableLanguages() {
      // Languages come from the current clip's PG streams, so index i is stream number i + 1. With
      // no clip, an empty array is returned.
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        String[] result = new String[ti.pgStreams.length];
        for(int i = 0; i < result.length; i++) {
          result[i] = ti.pgStreams[i].lang;
        }
        return result;
      }
      return new String[0];
    }

    public void selectLanguage(String language) throws LanguageNotAvailableException, NotAuthorizedException {
      // Follows the same index-to-stream rule as listAvailableLanguages, then reads back the
      // stream from PlayerApi.pgStream and compares it.
      int index = Arrays.asList(listAvailableLanguages()).indexOf(language);
      if(index == -1) throw new LanguageNotAvailableException();
      int stream = PlayerApi.pgStream(1 + index);
      if(stream != index + 1) throw new LanguageNotAvailableException();
    }

    public String getCurrentLanguage() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        int stream = getCurrentStreamNumber();
        if(stream > 0 && stream <= ti.pgStreams.length) {
          return ti.pgStreams[stream - 1].lang;
        }
      }
      return "";
    }

    public String selectDefaultLanguage() throws NotAuthorizedException {
      // Passes 0xfff instead of a stream number, then turns the stream PlayerApi returns into its
      // language, or into an empty string when it is out of range.
      int stream = PlayerApi.pgStream(0xfff);
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        if(stream > 0 && stream <= ti.pgStreams.length) {
          return ti.pgStreams[stream - 1].lang;
        }
      }
      return "";
    }

    // ----- use of numbered streams -------------------------------------------------------------

    public void selectStreamNumber(int streamNumber) throws StreamNotAvailableException {
      if(PlayerApi.pgStream(streamNumber) != streamNumber) throw new StreamNotAvailableException();
    }

    public int[] listAvailableStreamNumbers() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        int[] result = new int[ti.pgStreams.length];
        for(int i = 0; i < ti.pgStreams.length; i++) {
          result[i] = i + 1;
        }
        return result;
      }
      return new int[0];
    }

    public int getCurrentStreamNumber() {
      // Low 12 bits of PSR 2. notifyMediaSelect leaves P out when this is 0xfff.
      return register.getPSR(2) & 0xfff;
    }

    // ----- text subtitle stuff -------------------------------------------------------------------

    public void selectSubtitle(int streamId) throws StreamNotAvailableException {
      // Text subtitles share the PG stream numbering, so this is a plain stream selection.
      selectStreamNumber(streamId);
    }

    public void setSubtitleStyle(int style) throws TextSubtitleNotAvailableException, SubtitleStyleNotAvailableException {
      // Only 0xff and styles 1 to 25 are accepted. While the player is started, the current
      // subtitle must be a text subtitle; because the type is null when subtitling is off, that
      // case throws too. The style reported back by PlayerApi must then equal the request.
      if((style != 0xff) && (style < 1 || style > 25)) throw new SubtitleStyleNotAvailableException();
      synchronized(AbstractServicePlayer.this.getLock()) {
        if(AbstractServicePlayer.this.isStarted() && !CodingType.TEXT_SUBTITLE.equals(getCurrentSubtitleType())) {
          throw new TextSubtitleNotAvailableException();
        }
      }
      if(PlayerApi.textStyle(style) != style) throw new SubtitleStyleNotAvailableException();
    }

    /**
     * Uses the same started-player check as setSubtitleStyle. textStyle(-1) serves as a read, and
     * a result of 0 or less throws SubtitleStyleNotAvailableException.
     */
    public int getSubtitleStyle() throws TextSubtitleNotAvailableException, SubtitleStyleNotAvailableException {
      synchronized(AbstractServicePlayer.this.getLock()) {
        if(AbstractServicePlayer.this.isStarted() && !CodingType.TEXT_SUBTITLE.equals(getCurrentSubtitleType())) {
          throw new TextSubtitleNotAvailableException();
        }
      }
      int style = PlayerApi.textStyle(-1);
      if(style <= 0) throw new SubtitleStyleNotAvailableException();
      return style;
    }

    public CodingType getCurrentSubtitleType() {
      // Null when subtitling is off, when there is no clip info, or when the stream number does
      // not index the clip's PG streams.
      if(!isSubtitlingOn()) return null;
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        int streamNumber = getCurrentStreamNumber();
        if(streamNumber > 0 && streamNumber <= ti.pgStreams.length) {
          return ti.pgStreams[streamNumber - 1].coding_type;
        }
      }
      return null;
    }

    // ----- listeners and status -------------------------------------------------------------------

    public void addSubtitleListener(SubtitleListener listener) {
      if(listener == null) {
        throw new NullPointerException("null SubtitleListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.addListenerOnce(listener);
      }
    }

    public void removeSubtitleListener(SubtitleListener listener) {
      if(listener == null) {
        throw new NullPointerException("null SubtitleListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.removeListener(listener);
      }
    }

    private void postEvent(EventObject event) {
      multicaster.multicast(event);
    }

    /**
     * The subtitle events use the player itself as their source, not this control.
     */
    private void notifySubtitleAvailable(boolean available) {
      if(available) {
        postEvent(new SubtitleAvailableEvent(AbstractServicePlayer.this));
      }
      else {
        postEvent(new SubtitleNotAvailableEvent(AbstractServicePlayer.this));
      }
    }

    private void notifySubtitleStatus(boolean enabled) {
      if(enabled) {
        postEvent(new SubtitleSelectedEvent(AbstractServicePlayer.this));
      }
      else {
        postEvent(new SubtitleNotSelectedEvent(AbstractServicePlayer.this));
      }
    }

    protected void release() {
      multicaster.cleanup();
    }

    public boolean isSubtitlingOn() {
      // Bit 31 (mask 0x80000000) of PSR 2.
      return (register.getPSR(2) & 0x80000000) != 0;
    }

    public boolean setSubtitling(boolean on) {
      // Reads the old mode before asking PlayerApi to change it, and returns that old mode.
      boolean oldMode = isSubtitlingOn();
      PlayerApi.setPgDisp(on);
      return oldMode;
    }
  }

  private static class SubtitlingControlEventDispatcher extends CallerContextEventMulticaster {
    public void dispatch(EventListener l, EventObject e) {
      // Any EventObject is accepted, so every event reaching a SubtitleListener goes to
      // subtitleStatusChanged.
      if(l instanceof SubtitleListener && e instanceof EventObject) {
        ((SubtitleListener) l).subtitleStatusChanged(e);
      }
      else {
        Assert.condition(false, "listener or event of incorrect type");
      }
    }
  }

  private class MediaTimePositionControlImpl extends ControlBase implements MediaTimePositionControl {

    MediaTimePositionControlImpl(boolean enabled) {
      super(enabled);
    }

    public Time getMediaTimePosition() {
      synchronized(AbstractServicePlayer.this.getLock()) {
        // A disabled control returns PresentationContext.CLOSED_TIME instead of the player's media
        // time.
        return isEnabled() ? AbstractServicePlayer.this.getMediaTime() : PresentationContext.CLOSED_TIME;
      }
    }

    /**
     * Under the player lock, the player seeks with setMediaTime(newPosition, false) and then reads
     * back the time it reached. A MediaTimePositionChangedEvent is posted with the player's state
     * as both previous and current state, unless the result is the CLOSED_TIME instance; the test
     * compares references.
     */
    public Time setMediaTimePosition(Time newPosition) {
      synchronized(AbstractServicePlayer.this.getLock()) {
        if(isEnabled()) {
          AbstractServicePlayer.this.setMediaTime(newPosition, false);
          Time result = AbstractServicePlayer.this.getMediaTime();
          if(result != PresentationContext.CLOSED_TIME) {
            AbstractServicePlayer.this.postEvent(new MediaTimePositionChangedEvent(
                AbstractServicePlayer.this,
                AbstractServicePlayer.this.getState(),
                AbstractServicePlayer.this.getState(),
                AbstractServicePlayer.this.getTargetState(),
                result));
          }
          return result;
        }
        else {
          return PresentationContext.CLOSED_TIME;
        }
      }
    }
  }

  private class MediaTimeEventControlImpl extends ControlBase implements MediaTimeEventControl {
    private CallerContextEventMulticaster multicaster = new MediaTimeEventDispatcher();
    /**
     * Maps each absolute media time, as a Long, to a Vector of EventValue registrations. A key is
     * present only while its Vector is non-empty, and it matches one time registered with
     * PlayerApi.
     */
    private HashMap eventsMap = new HashMap();

    MediaTimeEventControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * A time of 0 is ignored. The caller's context first gets a CCData, so its registrations are
     * dropped when that context is destroyed. A positive time adds the listener; PlayerApi is told
     * of the time only on its first registration, and an equal registration is not added twice. A
     * negative time removes a registration at its absolute value: -5000 removes the entry at 5000
     * matching this context, id and listener.
     */
    public void notifyWhen(MediaTimeEventListener listener, long mediaTime, int id) {
      if(mediaTime == 0) return;
      CallerContext cc = ((CallerContextManager) ManagerManager.getInstance(CallerContextManager.class)).getCurrentContext();
      getCCData(cc);
      if(mediaTime < 0) {
        // a negative time removes the registration for the absolute time
        synchronized(eventsMap) {
          long stopAt = -mediaTime;
          Long absTime = new Long(stopAt);
          Vector vector = (Vector) eventsMap.get(absTime);
          if(vector != null) {
            for(Iterator ii = vector.iterator(); ii.hasNext();) {
              EventValue ev = (EventValue) ii.next();
              if(ev.cc == cc && ev.mediaTime == stopAt && ev.id == id && ev.listener == listener) {
                ii.remove();
              }
            }
            // Once no registration remains, the time is dropped from both the map and PlayerApi,
            // keeping the two in step.
            if(vector.isEmpty()) {
              eventsMap.remove(absTime);
              PlayerApi.removeMediaTimeEvent(stopAt);
            }
          }
          else {
            if(log.isDebugEnabled()) log.debug(" MediaTimeEventControlImpl do not have mediaTime: " + absTime);
          }
        }
      }
      else {
        synchronized(eventsMap) {
          Long key = new Long(mediaTime);
          Vector vector = (Vector) eventsMap.get(key);
          if(vector == null) {
            vector = new Vector();
            eventsMap.put(key, vector);
            PlayerApi.addMediaTimeEvent(mediaTime);
          }
          EventValue value = new EventValue(listener, mediaTime, id, cc);
          if(!vector.contains(value)) {
            vector.add(value);
          }
        }
      }
    }

    public void notifyWhen(MediaTimeEventListener listener, long mediaTime) {
      // Registers with id 0.
      notifyWhen(listener, mediaTime, 0);
    }

    /**
     * Each registration at this time gets a MediaTimeEvent, run in its own caller context; the
     * registrations stay in place for later calls. The eventsMap lock is held while the callbacks
     * are handed to the contexts.
     */
    public void notify(long mediaTime) {
      synchronized(eventsMap) {
        Long key = new Long(mediaTime);
        Vector vector = (Vector) eventsMap.get(key);
        if(vector == null) return;
        for(Iterator ii = vector.iterator(); ii.hasNext();) {
          EventValue value = (EventValue) ii.next();
          value.runCallback(new MediaTimeEvent(this, value.mediaTime, value.id));
        }
      }
    }

    /**
     * Adds every key to PlayerApi again without removing anything first.
     */
    public void syncMediaTimeEvents() {
      synchronized(eventsMap) {
        for(Iterator ii = eventsMap.keySet().iterator(); ii.hasNext();) {
          Long mediaTime = (Long) ii.next();
          PlayerApi.addMediaTimeEvent(mediaTime.longValue());
        }
      }
    }

    /**
     * One registration. equals compares time and id, and compares the caller context and listener
     * by identity; Vector.contains uses it to skip duplicates.
     */
    private final class EventValue {
      MediaTimeEventListener listener;
      long mediaTime;
      int id;
      CallerContext cc;

      public EventValue(MediaTimeEventListener listener, long mediaTime, int id, CallerContext cc) {
        this.listener = listener;
        this.mediaTime = mediaTime;
        this.id = id;
        this.cc = cc;
      }

      public boolean equals(Object o) {
        if(!(o instanceof EventValue)) return false;
        EventValue v = (EventValue) o;
        return v.mediaTime == mediaTime && v.id == id && v.cc == cc && v.listener == listener;
      }

      /**
       * Runs the listener inside the registrant's caller context. Any Exception the listener
       * throws is logged at debug level and does not leave run.
       */
      public void runCallback(final MediaTimeEvent event) {
        cc.runInContext(new Runnable() {
          public void run() {
            try {
              if(log.isDebugEnabled()) log.debug("Sending mediatime event " + event);
              listener.receiveMediaTimeEvent(event);
            }
            catch(Exception ex) {
              if(log.isDebugEnabled()) log.debug("Receive mediatime event threw exception: " + ex);
              // ignore exceptions
            }
          }
        });
      }

    }

    /** Removes all MediaTimeEvents registered by the given caller context. */
    private void forgetListeners(CallerContext priorCC) {
      // A null context has nothing to remove.
      if(priorCC == null) return;
      synchronized(eventsMap) {
        for(Iterator iter = eventsMap.entrySet().iterator(); iter.hasNext();) {
          Map.Entry entry = (Map.Entry) iter.next();
          Long key = (Long) entry.getKey();
          Vector val = (Vector) entry.getValue();
          for(Iterator iter2 = val.iterator(); iter2.hasNext();) {
            EventValue value = (EventValue) iter2.next();
            if(value.cc == priorCC) {
              iter2.remove();
            }
          }
          // A time left without registrations is removed through the entry iterator and
          // unregistered from PlayerApi, in the same way as the removal path in notifyWhen.
          if(val.isEmpty()) {
            iter.remove();
            PlayerApi.removeMediaTimeEvent(key.longValue());
          }
        }
      }
    }

    /**
     * Hooks into the caller context lifecycle. Only destroy acts, removing that context's
     * registrations; pause and active do nothing.
     */
    private class CCData implements CallbackData {
      @Override
      public void destroy(CallerContext context) {
        forgetListeners(context);
      }

      @Override
      public void pause(CallerContext context) {
      }

      @Override
      public void active(CallerContext context) {
      }
    }

    /** Get or create a CCData object for given caller context */
    private synchronized CCData getCCData(CallerContext cc) {
      // The data is keyed by the MediaTimeEventControlImpl class, so a later call for the same
      // context finds the existing CCData and adds no second one.
      CCData ccData = (CCData) cc.getCallbackData(MediaTimeEventControlImpl.class);
      if(ccData == null) {
        ccData = new CCData();
        cc.addCallbackData(ccData, MediaTimeEventControlImpl.class);
      }
      return ccData;
    }
  }   // end of MediaTimeEventControlImpl

  private static class MediaTimeEventWrapper extends EventObject {
    MediaTimeEvent event;

    public MediaTimeEventWrapper(MediaTimeEvent mme) {
      super(null);
      this.event = mme;
    }
  }

  private static class MediaTimeEventDispatcher extends CallerContextEventMulticaster {
    public void dispatch(EventListener l, EventObject e) {
      if(l instanceof MediaTimeEventListener && e instanceof MediaTimeEventWrapper) {
        ((MediaTimeEventListener) l).receiveMediaTimeEvent(((MediaTimeEventWrapper) e).event);
      }
      else {
        Assert.condition(false, "listener or event of incorrect type");
      }
    }
  }

  private class PrimaryAudioControlImpl extends ControlBase implements PrimaryAudioControl {
    PrimaryAudioControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * Languages come from the current clip's primary audio streams, so index i is stream number i
     * + 1. With no clip, an empty array is returned.
     */
    public String[] listAvailableLanguages() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        String[] result = new String[ti.audioStreams.length];
        for(int i = 0; i < result.length; i++) {
          result[i] = ti.audioStreams[i].lang;
        }
        return result;
      }
      return new String[0];
    }

    /**
     * A missing language, or a stream reported back other than index + 1, throws
     * LanguageNotAvailableException.
     */
    public void selectLanguage(String language) throws LanguageNotAvailableException, NotAuthorizedException {
      int index = Arrays.asList(listAvailableLanguages()).indexOf(language);
      if(index == -1) throw new LanguageNotAvailableException();
      int stream = PlayerApi.primaryAudio(1 + index);
      if(stream != index + 1) throw new LanguageNotAvailableException();
    }

    public String getCurrentLanguage() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        int stream = getCurrentStreamNumber();
        if(stream > 0 && stream <= ti.audioStreams.length) {
          return ti.audioStreams[stream - 1].lang;
        }
      }
      return "";
    }

    public String selectDefaultLanguage() throws NotAuthorizedException {
      // Passes 0xff instead of a stream number, then turns the stream PlayerApi returns into its
      // language, or into an empty string when it is out of range.
      int stream = PlayerApi.primaryAudio(0xff);
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        if(stream > 0 && stream <= ti.audioStreams.length) {
          return ti.audioStreams[stream - 1].lang;
        }
      }
      return "";
    }

    public void selectStreamNumber(int streamNumber) throws StreamNotAvailableException {
      if(PlayerApi.primaryAudio(streamNumber) != streamNumber) {
        throw new StreamNotAvailableException();
      }
    }

    public int[] listAvailableStreamNumbers() {
      TIClip ti = getCurrentTIClip();
      if(ti != null) {
        int[] result = new int[ti.audioStreams.length];
        for(int i = 0; i < result.length; i++) {
          result[i] = 1 + i;
        }
        return result;
      }
      return new int[0];
    }

    public int getCurrentStreamNumber() {
      // Low 8 bits of PSR 1. notifyMediaSelect leaves A1 out when this is 0xff.
      return (register.getPSR(1) & 0xff);
    }
  }

  // ----- org.dvb.media.DVBMediaSelectControl ------------------------------------------------

  private class DVBMediaSelectControlImpl extends ControlBase implements DVBMediaSelectControl {
    private CallerContextEventMulticaster multicaster = new DVBMediaSelectControlEventDispatcher();

    DVBMediaSelectControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * Requires a BDLocator with at least one component tag. The tags are applied in order, and the
     * first failure throws, leaving earlier tags applied. The new selection is posted only when
     * all of them succeed.
     */
    public void selectServiceMediaComponents(Locator locator) throws InvalidLocatorException, InvalidServiceComponentException, InsufficientResourcesException {
      if(!(locator instanceof BDLocator)) {
        throw new InvalidLocatorException(locator, "Locator is not a BDLocator");
      }
      String[] comps = ((BDLocator) locator).getComponentTags();
      if(comps == null || comps.length == 0) {
        throw new InvalidServiceComponentException(locator, "Locator has no media components");
      }
      for(int i = 0; i < comps.length; i++) {
        if(!applyComponent(comps[i])) {
          throw new InvalidServiceComponentException(locator);
        }
      }
      notifyMediaSelect();
    }

    public void select(Locator loc) throws InvalidLocatorException, InvalidServiceComponentException, InsufficientResourcesException, SecurityException {
      // getComponent requires exactly one component tag; its failure or a failed apply throws
      // before anything is posted.
      if(!applyComponent(getComponent(loc))) {
        throw new InvalidServiceComponentException(loc);
      }
      notifyMediaSelect();
    }

    /**
     * A null array selects nothing but still posts the current selection.
     */
    public void select(Locator[] locs) throws InvalidLocatorException, InvalidServiceComponentException, InsufficientResourcesException, SecurityException {
      if(locs != null) {
        for(int i = 0; i < locs.length; i++) {
          if(!applyComponent(getComponent(locs[i]))) {
            throw new InvalidServiceComponentException(locs[i]);
          }
        }
      }
      notifyMediaSelect();
    }

    /**
     * Only V2 tags act, selecting that PiP stream; other tags are accepted without any change. A
     * failed selection becomes InvalidServiceComponentException, and no event is posted.
     */
    public void add(Locator loc) throws InvalidLocatorException, InvalidServiceComponentException, InsufficientResourcesException, SecurityException {
      try {
        String comp = getComponent(loc);
        if(comp.startsWith("V2:")) {
          int streamNumber = Integer.parseInt(comp.substring(3), 10);
          asyncPipControl.selectStreamNumber(streamNumber);
        }
      }
      catch(StreamNotAvailableException ex) {
        throw new InvalidServiceComponentException(loc);
      }
    }

    /**
     * Stops the PiP only when the V2 stream named is the one currently playing. Other tags and
     * other streams are ignored.
     */
    public void remove(Locator loc) throws InvalidLocatorException, InvalidServiceComponentException, SecurityException {
      String comp = getComponent(loc);
      if(comp.startsWith("V2:")) {
        int streamNumber = Integer.parseInt(comp.substring(3), 10);
        if(streamNumber == asyncPipControl.getCurrentStreamNumber()) {
          asyncPipControl.stop();
        }
      }
    }

    /**
     * Both locators must name the same component type, one of V1, V2, A1, A2 or P. Only the second
     * locator is applied, and no selection event is posted.
     */
    public void replace(Locator loc1, Locator loc2) throws InvalidLocatorException, InvalidServiceComponentException, InsufficientResourcesException, SecurityException {
      String comp1 = getComponent(loc1);
      String comp2 = getComponent(loc2);
      if((comp1.startsWith("V1:") && comp2.startsWith("V1:"))
          || (comp1.startsWith("V2:") && comp2.startsWith("V2:"))
          || (comp1.startsWith("A1:") && comp2.startsWith("A1:"))
          || (comp1.startsWith("A2:") && comp2.startsWith("A2:"))
          || (comp1.startsWith("P:") && comp2.startsWith("P:"))) {
        if(!applyComponent(comp2)) {
          throw new InvalidServiceComponentException(loc2);
        }
      }
      else {
        throw new InvalidServiceComponentException(loc2);
      }
    }

    public void addMediaSelectListener(MediaSelectListener listener) {
      if(listener == null) {
        throw new NullPointerException("null MediaSelectListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.addListenerOnce(listener);
      }
    }

    public void removeMediaSelectListener(MediaSelectListener listener) {
      if(listener == null) {
        throw new NullPointerException("null MediaSelectListener");
      }
      synchronized(AbstractServicePlayer.this.getLock()) {
        multicaster.removeListener(listener);
      }
    }

    private void postEvent(MediaSelectEvent event) {
      multicaster.multicast(event);
    }

    /**
     * Builds one tag per stream kind from the controls' current stream numbers. A kind is left out
     * when its value is 0xff for A1 or A2, -1 for V2, or 0xfff for P. For example, primary audio
     * 2, secondary 0xff, PiP -1 and subtitle 1 give {"A1:2", "P:1"}.
     */
    private void notifyMediaSelect() {
      Vector selection = new Vector();
      int stream = primaryAudioControl.getCurrentStreamNumber();   // A1
      if(stream != 0xff) {
        selection.add("A1:" + stream);
      }

      stream = secondaryAudioControl.getCurrentStreamNumber();  // A2
      if(stream != 0xff) {
        selection.add("A2:" + stream);
      }

      stream = asyncPipControl.getCurrentStreamNumber();    // V2
      if(stream != -1) {
        selection.add("V2:" + stream);
      }

      stream = subtitlingControl.getCurrentStreamNumber();   // P
      if(stream != 0xfff) {
        selection.add("P:" + stream);
      }

      String[] comps = new String[selection.size()];
      selection.copyInto(comps);
      notifyMediaSelect(comps);
    }

    private void notifyMediaSelect(String selection) {
      notifyMediaSelect(new String[] {selection});
    }

    /**
     * Nothing is posted without a playlist. The event's single locator is the playlist's locator
     * rebuilt with the play item from PSR 7, -1 as the mark and the given tags. If building it
     * throws, the plain playlist locator is sent.
     */
    private void notifyMediaSelect(String[] comps) {
      PlayList playList = getPlayList();
      if(playList == null) {
        return;
      }
      BDLocator locator = (BDLocator) playList.getLocator();
      try {
        int playItem = register.getPSR(7) & 0xffff; // PS register 7, playItemId
        locator = new BDLocator(locator.getDiscId(), locator.getTitleNumber(), locator.getPlayListId(), playItem, -1, comps);
      }
      catch(org.davic.net.InvalidLocatorException e1) {
        // keep the playlist locator
      }
      postEvent(new MediaSelectSucceededEvent(AbstractServicePlayer.this, new Locator[] {locator}));
    }

    protected void release() {
      multicaster.cleanup();
    }

    public Locator[] getCurrentSelection() {
      return new Locator[0];
    }

    /**
     * A locator that is not a BDLocator throws InvalidLocatorException, and exactly one component
     * tag is required.
     */
    private String getComponent(Locator locator) throws InvalidLocatorException, InvalidServiceComponentException {
      if(!(locator instanceof BDLocator)) {
        throw new InvalidLocatorException(locator, "Locator is not a BDLocator");
      }
      String[] comps = ((BDLocator) locator).getComponentTags();
      if(comps == null || comps.length != 1) {
        throw new InvalidServiceComponentException(locator, "Locator has no media components");
      }
      return comps[0];
    }

    /**
     * Parses the number after the prefix, which is two characters for "P:" and three for the
     * others: "A2:4" selects secondary audio stream 4, and "P:3" selects PG stream 3. V1 is
     * accepted with no action. V2 also enables the asynchronous PiP control, and P first switches
     * on PiP subtitle mode when that control is enabled. An unknown prefix or a
     * StreamNotAvailableException gives false, and a non-numeric number throws
     * NumberFormatException out of this method.
     */
    private boolean applyComponent(String comp) {
      try {
        if(comp.startsWith("V1:")) {
          return true;
        }
        else if(comp.startsWith("V2:")) {
          int streamNumber = Integer.parseInt(comp.substring(3), 10);
          asyncPipControl.selectStreamNumber(streamNumber);
          asyncPipControl.setEnabled(true);
          return true;
        }
        else if(comp.startsWith("A1:")) {
          int streamNumber = Integer.parseInt(comp.substring(3), 10);
          primaryAudioControl.selectStreamNumber(streamNumber);
          return true;
        }
        else if(comp.startsWith("A2:")) {
          int streamNumber = Integer.parseInt(comp.substring(3), 10);
          secondaryAudioControl.selectStreamNumber(streamNumber);
          return true;
        }
        else if(comp.startsWith("P:")) {
          int streamNumber = Integer.parseInt(comp.substring(2), 10);
          if(asyncPipControl.isEnabled()) {
            subtitlingControl.setPipSubtitleMode(true);
          }
          subtitlingControl.selectStreamNumber(streamNumber);
          return true;
        }
        else {
          return false;
        }
      }
      catch(StreamNotAvailableException ex) {
        return false;
      }
    }
  }

  private static class DVBMediaSelectControlEventDispatcher extends CallerContextEventMulticaster {
    public void dispatch(EventListener l, EventObject e) {
      // Delivers to selectionComplete only when the listener and the event have the media select
      // types; otherwise the assertion fails.
      if(l instanceof MediaSelectListener && e instanceof MediaSelectEvent) {
        ((MediaSelectListener) l).selectionComplete((MediaSelectEvent) e);
      }
      else {
        Assert.condition(false, "listener or event of incorrect type");
      }
    }
  }

  // ----- overall GC ------------------------------------------------------

  private class OverallGainControlImpl extends ServiceGainControlImpl implements OverallGainControl {

    OverallGainControlImpl(boolean enabled) {
      super(enabled);
    }

    /**
     * Overall gain uses AudioApi channel 2.
     */
    int getType() {
      return 2;
    }
  }

}   // end of AbstractServicePlayer
