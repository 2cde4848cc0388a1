/*
 * Tests the player's own lifecycle against PlayerApi. The test plays the engine's part by calling
 * notify methods on the current started player, then checks the controller events the application
 * heard in its context and the player state. Playlist 1 of the example disc lasts 180 s and has
 * mark 2 at 90 s.
 */
package com.dalvirio.impl.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvirio.impl.bdj.PlayerApi;
import com.dalvirio.impl.media.presentation.PresentationContext;
import com.dalvirio.impl.media.source.PlaylistDataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.media.Controller;
import javax.media.DurationUpdateEvent;
import javax.media.IncompatibleSourceException;
import javax.media.Time;
import javax.media.protocol.DataSource;

import org.davic.media.MediaTimeEventControl;
import org.davic.media.MediaTimePositionControl;
import org.junit.Test;

/** The player itself: source, start, current player, stop time, end of media, title change, rate, position. */
public class PlayerTest extends PlayerTestBase {
  /**
   * The player the engine currently talks to; null once none is current.
   */
  private static AbstractServicePlayer engineSide() {
    return AbstractServicePlayer.getCurrentStartedPlayer();
  }

  @Test
  public void setSourceTakesOnlyAPlaylistAndStartsAtTheLocatorsMark() throws Exception {
    create("bd://1.PLAYLIST:00001.MARK:00002");
    // The locator's mark 2 sets the initial media time to 90 s before any start.
    assertEquals(90 * SECOND, player.getMediaNanoseconds());
    DataSource other = new DataSource() {
      public String getContentType() { return null; }
      public void connect() {}
      public void disconnect() {}
      public void start() {}
      public void stop() {}
      public Object[] getControls() { return null; }
      public Object getControl(String name) { return null; }
      public Time getDuration() { return null; }
    };
    // A non-playlist source and a playlist source with no playlist are both refused.
    for(DataSource bad : new DataSource[] {other, new PlaylistDataSource(null)}) {
      try {
        player.setSource(bad);
        fail("took " + bad);
      }
      catch(IncompatibleSourceException expected) {
      }
    }
    DataSource source = player.getSource();
    // After close, setSource is ignored without throwing, and the old source stays.
    player.close();
    player.setSource(new PlaylistDataSource(title.getPlayLists()[1]));
    assertSame(source, player.getSource());
  }

  @Test
  public void startPostsPlaylistDurationBeforeStartEvent() throws Exception {
    create("bd://1.PLAYLIST:00001");
    inApp(() -> player.start());
    // Starting from the unrealized state runs through realize and prefetch, each posting its
    // completion, and the playlist's 180 s duration goes out ahead of StartEvent.
    List events = heard();
    assertEquals(Arrays.asList("RealizeCompleteEvent", "PrefetchCompleteEvent", "DurationUpdateEvent", "StartEvent"),
        types(events));
    assertEquals(180 * SECOND, ((DurationUpdateEvent) events.get(2)).getDuration().getNanoseconds());
    assertEquals(180 * SECOND, player.getDuration().getNanoseconds());
  }

  @Test
  public void laterPrefetchedPlayerStaysCurrentWhenTheFirstIsReleased() throws Exception {
    PlaylistPlayer first = create("bd://1.PLAYLIST:00001");
    inApp(() -> first.prefetch());
    // Prefetch alone makes a player the engine's current one; a later prefetch takes over.
    assertSame(first, engineSide());
    PlaylistPlayer second = create("bd://1.PLAYLIST:00002");
    inApp(() -> second.prefetch());
    assertSame(second, engineSide());
    inApp(() -> first.deallocate());
    // Releasing the earlier player must not clear the later current one; closing the current
    // player leaves none.
    inApp(() -> first.close());
    assertSame(second, engineSide());
    inApp(() -> second.close());
    assertNull(engineSide());
  }

  @Test
  public void stopTimeReachesEngineAndStopsThePlayer() throws Exception {
    start("bd://1.PLAYLIST:00001");
    MediaTimeEventControl events = (MediaTimeEventControl) control("org.davic.media.MediaTimeEventControl");
    inApp(() -> {
      player.setStopTime(new Time(100 * SECOND));
      events.notifyWhen(e -> { }, 70 * SECOND);
    });
    assertEquals(100 * SECOND, PlayerApi.getStopTime());
    // The test wipes the engine's copies, then syncMediaTimeEvents pushes the stop time and the 70
    // s event again from the player's own records.
    PlayerApi.setStopTime(0);
    PlayerApi.removeMediaTimeEvent(70 * SECOND);
    engineSide().syncMediaTimeEvents();
    assertEquals(100 * SECOND, PlayerApi.getStopTime());
    assertEquals(Collections.singleton(new Long(70 * SECOND)), PlayerApi.getMediaTimeEvents());
    // Drop earlier events so that only the stop-time event is counted.
    heard();
    engineSide().notifyStopTimeEvent(100 * SECOND);
    assertEquals(Arrays.asList("StopAtTimeEvent"), types(heard()));
    // Reaching the stop time stops the player back to Prefetched.
    assertEquals(Controller.Prefetched, player.getState());
  }

  @Test
  public void endOfMediaAndStarvationStopOnlyAStartedPlayer() throws Exception {
    start("bd://1.PLAYLIST:00001");
    engineSide().notifyEndOfMedia(true);
    assertEquals(Arrays.asList("EndOfMediaEvent"), types(heard()));
    assertEquals(Controller.Prefetched, player.getState());
    // Starvation reported to a stopped player posts nothing; after a restart, the same call posts
    // DataStarvedEvent.
    engineSide().notifyEndOfMedia(false);
    assertTrue(heard().isEmpty());
    inApp(() -> player.start());
    heard();
    engineSide().notifyEndOfMedia(false);
    assertEquals(Arrays.asList("DataStarvedEvent"), types(heard()));
    assertEquals(Controller.Prefetched, player.getState());
  }

  @Test
  public void titleChangeWithdrawsAndReturnsResourcesOrStopsToRealized() throws Exception {
    start("bd://1.PLAYLIST:00001");
    engineSide().notifyTitleChange(true, false);
    // Withdrawal pauses the engine, but only on the first notice; a repeated withdrawal after the
    // test unpauses does not pause it again.
    assertTrue(PlayerApi.isPaused());
    PlayerApi.setPause(false);
    engineSide().notifyTitleChange(true, false);
    assertFalse("paused once", PlayerApi.isPaused());
    PlayerApi.setPause(true);
    // Return unpauses the engine; a second return posts no second event.
    engineSide().notifyTitleChange(false, false);
    assertFalse(PlayerApi.isPaused());
    engineSide().notifyTitleChange(false, false);
    assertEquals(Arrays.asList("ResourceWithdrawnEvent", "ResourceReturnedEvent"), types(heard()));
    // Losing the resources for good stops the player to Realized and drops it as the engine's
    // current player.
    engineSide().notifyTitleChange(false, true);
    assertEquals(Arrays.asList("StopByResourceLossEvent"), types(heard()));
    assertEquals(Controller.Realized, player.getState());
    assertNull(engineSide());
  }

  @Test
  public void rateChangeIsPostedOnlyForANewRate() throws Exception {
    start("bd://1.PLAYLIST:00001");
    engineSide().notifyPlayRateChanged(2f);
    // A repeated rate is not a change, so only one event is posted, and getRate reports the new
    // rate.
    engineSide().notifyPlayRateChanged(2f);
    assertEquals(Arrays.asList("RateChangeEvent"), types(heard()));
    assertEquals(2f, player.getRate(), 0f);
  }

  @Test
  public void mediaTimePositionSeeksAndIsClosedWhenDisabled() throws Exception {
    start("bd://1.PLAYLIST:00001");
    MediaTimePositionControl position = (MediaTimePositionControl) control("org.davic.media.MediaTimePositionControl");
    inApp(() -> position.setMediaTimePosition(new Time(50 * SECOND)));
    assertEquals(50 * SECOND, PlayerApi.getTime());
    assertEquals(50, (int) position.getMediaTimePosition().getSeconds());
    assertEquals(Arrays.asList("MediaTimePositionChangedEvent"), types(heard()));
    ((ControlBase) position).setEnabled(false);
    // Disabled, the control answers both calls with the shared CLOSED_TIME instance, compared by
    // identity.
    assertSame(PresentationContext.CLOSED_TIME, position.getMediaTimePosition());
    assertSame(PresentationContext.CLOSED_TIME, position.setMediaTimePosition(new Time(0L)));
  }
}
