/*
 * Tests the event-driven controls of a playlist player. The test plays the engine's part by
 * calling the current started player's notify methods and reading PlayerApi, while listeners are
 * added through inApp, so deliveries are recorded only in the application's context. Playlist 1 of
 * the example disc has mark 1 at 60 s and mark 2 at 90 s in play item 1, and play item 2 at 120 s.
 */
package com.dalvirio.impl.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvirio.impl.bdj.PlayerApi;
import com.dalvirio.impl.bluray.ti.PlayListImpl;
import com.dalvirio.impl.dvb.dsmcc.StreamEventListenerManager;
import com.dalvirio.impl.example.PlayerExample;
import com.dalvirio.impl.manager.CallerContextImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.media.ClockStartedError;
import javax.tv.locator.InvalidLocatorException;

import org.bluray.media.InvalidPlayListException;
import org.bluray.media.PlayListChangeControl;
import org.bluray.media.PlaybackControl;
import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;
import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.davic.media.MediaTimeEvent;
import org.davic.media.MediaTimeEventControl;
import org.davic.media.MediaTimeEventListener;
import org.junit.Test;

/** Event-driven controls: playback, stream events, playlist change, media time events. */
public class EventControlsTest extends PlayerTestBase {
  /**
   * Records each play item and mark notification as text, so order and values compare as strings.
   */
  private final PlaybackListener playback = new PlaybackListener() {
    public void markReached(PlaybackMarkEvent e) {
      hear("mark " + e.getMark());
    }

    public void playItemReached(PlaybackPlayItemEvent e) {
      hear("play item " + e.getPlayItem());
    }
  };

  private static void assertPosition(long seconds, int playItem) {
    assertEquals(seconds * SECOND, PlayerApi.getTime());
    // The test reads the play item from the low 16 bits of PSR 7.
    assertEquals(playItem, RegisterAccess.getInstance().getPSR(7) & 0xffff);
  }

  /**
   * Passes only if the action throws IllegalArgumentException; any other exception escapes and
   * fails the test.
   */
  private static void assertRejected(Action action) throws Exception {
    try {
      action.run();
      fail("taken");
    }
    catch(IllegalArgumentException expected) {
    }
  }

  @Test
  public void playbackControlReportsAndSkipsWithinThePlaylist() throws Exception {
    start("bd://1.PLAYLIST:00001");
    PlaybackControl control = (PlaybackControl) control("org.bluray.media.PlaybackControl");
    inApp(() -> control.addPlaybackControlListener(playback));
    // The engine-side notify methods are called directly, in place of native callbacks.
    AbstractServicePlayer.getCurrentStartedPlayer().notifyPlayItemChanged(1);
    AbstractServicePlayer.getCurrentStartedPlayer().notifyPlayMarkChanged(2);
    assertEquals(Arrays.asList("play item 1", "mark 2"), heard());

    control.skipToMark(2);
    assertPosition(90, 1);
    control.skipToPlayItem(2);
    assertPosition(120, 2);
    assertTrue(control.skipToPreviousMark(1));
    assertPosition(60, 1);
    assertTrue(control.skipToNextMark(2));
    assertPosition(90, 1);
    // With the engine at 100 s inside play item 1, skipping to that same item leaves the position
    // at 100 s.
    PlayerApi.seek(100 * SECOND);
    control.skipToPlayItem(1);
    assertPosition(100, 1);

    assertRejected(() -> control.skipToMark(4));
    assertRejected(() -> control.skipToPlayItem(3));
    assertRejected(() -> control.skipToNextMark(3));
    assertRejected(() -> control.skipToPreviousMark(0));
  }

  @Test
  public void streamEventListenersOfThePlaylistHearTheMarkFirst() throws Exception {
    start("bd://1.PLAYLIST:00001");
    PlaybackControl control = (PlaybackControl) control("org.bluray.media.PlaybackControl");
    inApp(() -> {
      // Registered for playlist 1 only; the playlist 2 listener must stay silent when a mark of
      // playlist 1 is reached.
      StreamEventListenerManager.getInstance().addListener(1, (playList, mark) -> hear("stream " + playList + ":" + mark));
      StreamEventListenerManager.getInstance().addListener(2, (playList, mark) -> hear("other playlist"));
      control.addPlaybackControlListener(playback);
    });
    AbstractServicePlayer.getCurrentStartedPlayer().notifyPlayMarkChanged(1);
    // Stream event listeners are called before the PlaybackControl listener for the same mark.
    assertEquals(Arrays.asList("stream 1:1", "mark 1"), heard());
  }

  @Test
  public void playListChangeSwitchesAStoppedPlayerWithinTheTitle() throws Exception {
    create("bd://1.PLAYLIST:00001");
    PlayListChangeControl control = (PlayListChangeControl) control("org.bluray.media.PlayListChangeControl");
    // Allowed while the player is only created: index 1 of the title's playlists is playlist 2.
    control.selectPlayList(title.getPlayLists()[1]);
    assertEquals(2, control.getCurrentPlayList().getPlayListId());
    // A locator with a mark switches back to playlist 1 and moves the media time to mark 1, at 60
    // s.
    control.selectPlayList(new BDLocator("bd://1.PLAYLIST:00001.MARK:00001"));
    assertEquals(1, control.getCurrentPlayList().getPlayListId());
    assertEquals(60 * SECOND, player.getMediaNanoseconds());
    try {
      // Playlist 3 is not among the title's playlists, so the switch is refused.
      control.selectPlayList(new PlayListImpl(new BDLocator("bd://1.PLAYLIST:00003")));
      fail("not in the title");
    }
    catch(InvalidPlayListException expected) {
    }
    try {
      control.selectPlayList(new BDLocator("bd://1"));
      fail("no playlist");
    }
    catch(InvalidLocatorException expected) {
    }
    inApp(() -> player.start());
    try {
      // Once the player has started, the clock error comes out and the current playlist stays 1.
      control.selectPlayList(title.getPlayLists()[1]);
      fail("started");
    }
    catch(ClockStartedError expected) {
    }
    assertEquals(1, control.getCurrentPlayList().getPlayListId());
  }

  @Test
  public void mediaTimeEventsReachEachRegistrationUntilCancelledOrDestroyed() throws Exception {
    start("bd://1.PLAYLIST:00001");
    MediaTimeEventControl control = (MediaTimeEventControl) control("org.davic.media.MediaTimeEventControl");
    MediaTimeEventListener first = e -> hear("first " + e.getEventTime() / SECOND + " " + e.getEventId());
    MediaTimeEventListener second = e -> hear("second " + e.getEventTime() / SECOND + " " + e.getEventId());
    inApp(() -> {
      // Two registrations at the same 70 s: the engine holds the time once, and the call without
      // an id reports id 0.
      control.notifyWhen(first, 70 * SECOND, 5);
      control.notifyWhen(second, 70 * SECOND);
    });
    assertEquals(Collections.singleton(new Long(70 * SECOND)), PlayerApi.getMediaTimeEvents());
    AbstractServicePlayer.getCurrentStartedPlayer().notifyMediaTimeEvent(70 * SECOND);
    assertEquals(Arrays.asList("first 70 5", "second 70 0"), heard());

    // A negative time with the same listener and id cancels that registration; the engine keeps 70
    // s until the second one is cancelled too.
    inApp(() -> control.notifyWhen(first, -70 * SECOND, 5));
    AbstractServicePlayer.getCurrentStartedPlayer().notifyMediaTimeEvent(70 * SECOND);
    assertEquals(Arrays.asList("second 70 0"), heard());
    inApp(() -> control.notifyWhen(second, -70 * SECOND));
    assertTrue(PlayerApi.getMediaTimeEvents().isEmpty());

    CallerContextImpl other = new CallerContextImpl("other application");
    // A registration made in another context is dropped when that context is destroyed, which also
    // clears it from the engine.
    PlayerExample.inContext(other, () -> control.notifyWhen(first, 80 * SECOND));
    assertEquals(Collections.singleton(new Long(80 * SECOND)), PlayerApi.getMediaTimeEvents());
    other.destroy();
    assertTrue(PlayerApi.getMediaTimeEvents().isEmpty());
  }
}
