/*
 * Tests the stream, PiP and audio controls of a started playlist-1 player against PlayerApi.
 * Setters are checked by reading back the engine state or the control, and engine-side notify
 * calls on the current player must reach listeners added in the application's context. Unless the
 * test skips ahead, play item 0 is playing, and selections are checked against that item's
 * streams.
 */
package com.dalvirio.impl.media.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvirio.impl.bdj.PlayerApi;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.media.GainChangeEvent;
import javax.media.GainControl;
import javax.tv.locator.InvalidLocatorException;
import javax.tv.locator.Locator;
import javax.tv.media.MediaSelectSucceededEvent;
import javax.tv.service.selection.InvalidServiceComponentException;

import org.bluray.media.AngleControl;
import org.bluray.media.AsynchronousPiPControl;
import org.bluray.media.AudioControl;
import org.bluray.media.AudioMetadataControl;
import org.bluray.media.InvalidAngleException;
import org.bluray.media.PanningChangeEvent;
import org.bluray.media.PanningControl;
import org.bluray.media.PiPControl;
import org.bluray.media.StreamNotAvailableException;
import org.bluray.media.SubtitleStyleNotAvailableException;
import org.bluray.media.SubtitlingControl;
import org.bluray.media.TextSubtitleNotAvailableException;
import org.bluray.media.UOMaskTableControl;
import org.bluray.media.UOMaskTableListener;
import org.bluray.media.UOMaskTableChangedEvent;
import org.bluray.media.UOMaskedEvent;
import org.bluray.net.BDLocator;
import org.bluray.ti.CodingType;
import org.davic.media.LanguageNotAvailableException;
import org.dvb.media.DVBMediaSelectControl;
import org.havi.ui.HScreenRectangle;
import org.junit.Test;

/** Stream, PiP and audio controls, on play item 0 of playlist 1 unless the engine moves on. */
public class StreamControlsTest extends PlayerTestBase {
  /**
   * The player the engine currently talks to, used to inject engine notifications.
   */
  private static AbstractServicePlayer engineSide() {
    return AbstractServicePlayer.getCurrentStartedPlayer();
  }

  /**
   * Passes when the action throws an instance of the expected class; a different exception is
   * rethrown, so the test fails with it.
   */
  private static void assertThrows(Class expected, Action action) throws Exception {
    try {
      action.run();
      fail("no " + expected.getSimpleName());
    }
    catch(Exception ex) {
      if(!expected.isInstance(ex)) throw ex;
    }
  }

  @Test
  public void angleControlSelectsWithinRangeAndReportsChanges() throws Exception {
    // Starts at play item 1, which the assertions below show has 3 angles.
    start("bd://1.PLAYLIST:00001.ITEM:01");
    AngleControl angles = (AngleControl) control("org.bluray.media.AngleControl");
    inApp(() -> angles.addAngleChangeListener(e -> hear("angle " + e.getAngle())));
    assertEquals(3, angles.getAvailableAngles());
    angles.selectAngle(2);
    assertEquals(2, angles.getCurrentAngle());
    // Angle 10 is past the 3 available and is refused.
    assertThrows(InvalidAngleException.class, () -> angles.selectAngle(10));
    // The default angle is 1, whatever was selected before.
    angles.selectDefaultAngle();
    assertEquals(1, angles.getCurrentAngle());
    engineSide().notifyAngleChanged(2);
    assertEquals(Arrays.asList("angle 2"), heard());
  }

  @Test
  public void uoMaskTableMapsTheEngineMaskAndIgnoresListenersAfterClose() throws Exception {
    start("bd://1.PLAYLIST:00001");
    UOMaskTableControl table = (UOMaskTableControl) control("org.bluray.media.UOMaskTableControl");
    // The mask's most significant bit maps to entry 0 and bit 1 maps to entry 62, so entry i reads
    // bit 63 - i.
    PlayerApi.setUoMaskTable(0x8000000000000002L);
    boolean[] expected = new boolean[64];
    expected[0] = expected[62] = true;
    assertTrue(Arrays.equals(expected, table.getMaskedUOTable()));
    UOMaskTableListener listener = new UOMaskTableListener() {
      public void receiveUOMaskedEvent(UOMaskedEvent e) {
        hear("masked " + e.getUOMaskPosition());
      }

      public void receiveUOMaskTableChangedEvent(UOMaskTableChangedEvent e) {
        hear("table changed");
      }
    };
    inApp(() -> table.addUOMaskTableEventListener(listener));
    engineSide().notifyUOMasked(3);
    engineSide().notifyUOTableChanged();
    assertEquals(Arrays.asList("masked 3", "table changed"), heard());
    // After close the player is called directly, since it is no longer the engine's current one; a
    // listener added now hears nothing.
    inApp(() -> player.close());
    heard();
    inApp(() -> table.addUOMaskTableEventListener(listener));
    player.notifyUOTableChanged();
    assertTrue(heard().isEmpty());
  }

  @Test
  public void pipControlsSetTheEngineAndReportStatus() throws Exception {
    start("bd://1.PLAYLIST:00001");
    PiPControl pip = (PiPControl) control("org.bluray.media.PiPControl");
    AsynchronousPiPControl async = (AsynchronousPiPControl) control("org.bluray.media.AsynchronousPiPControl");
    pip.setDisplay(true);
    pip.setFullScreen(true);
    assertTrue(pip.getDisplay() && pip.getFullScreen());
    pip.selectStreamNumber(5);
    assertEquals(5, pip.getCurrentStreamNumber());
    // Stream 33 is refused for this item's PiP.
    assertThrows(StreamNotAvailableException.class, () -> pip.selectStreamNumber(33));
    // The engine area overhangs the right edge; the control reports it clipped to the screen, with
    // width 1.25 - 0.75 becoming 0.25.
    PlayerApi.pip_setVideoArea(new HScreenRectangle(0.75f, 0.5f, 0.5f, 0.5f));
    assertEquals(new HScreenRectangle(0.75f, 0.5f, 0.25f, 0.5f), pip.getTotalVideoAreaOnScreen());
    // 480 x 540 is that clipped area in pixels: 0.25 and 0.5 of a 1920 x 1080 screen.
    assertEquals(new Dimension(480, 540), pip.getVideoSize());
    // Elapsed time exists only between the asynchronous control's start and stop.
    assertNull(async.getElapsedTime());
    async.selectStreamNumber(7);
    async.start();
    assertEquals(7, async.getCurrentStreamNumber());
    assertNotNull(async.getElapsedTime());
    async.stop();
    assertNull(async.getElapsedTime());
    inApp(() -> {
      pip.addPiPStatusListener(e -> hear("pip " + e.isPiPAvailable()));
      async.addPiPStatusListener(e -> hear("async pip " + e.isPiPAvailable()));
    });
    // One engine status reaches the listeners of both PiP controls, the synchronous one first.
    engineSide().notifyPipStatus(true);
    assertEquals(Arrays.asList("pip true", "async pip true"), heard());
  }

  /** Item 0 has languages first and second, and no stream 40. */
  private static void assertAudioSelection(AudioControl audio, String first, String second) throws Exception {
    assertEquals(Arrays.asList(first, second), Arrays.asList(audio.listAvailableLanguages()));
    assertArrayEquals(new int[] {1, 2}, audio.listAvailableStreamNumbers());
    // Selecting the second language picks stream 2, so languages and stream numbers line up in
    // order.
    audio.selectLanguage(second);
    assertEquals(second, audio.getCurrentLanguage());
    assertEquals(2, audio.getCurrentStreamNumber());
    // An unknown language and stream 40 are refused, each with its own exception.
    assertThrows(LanguageNotAvailableException.class, () -> audio.selectLanguage("xxx"));
    assertThrows(StreamNotAvailableException.class, () -> audio.selectStreamNumber(40));
    // The default language is the first one, and selectDefaultLanguage returns it.
    assertEquals(first, audio.selectDefaultLanguage());
    assertEquals(first, audio.getCurrentLanguage());
  }

  @Test
  public void primaryAudioSelectsTheClipsStreams() throws Exception {
    start("bd://1.PLAYLIST:00001");
    assertAudioSelection((AudioControl) control("org.bluray.media.PrimaryAudioControl"), "eng", "fra");
  }

  @Test
  public void secondaryAudioSelectsTheClipsSecondaryStreams() throws Exception {
    start("bd://1.PLAYLIST:00001");
    // After the default selection, PSR 14 in the engine reads 1.
    assertAudioSelection((AudioControl) control("org.bluray.media.SecondaryAudioControl"), "eng", "deu");
    assertEquals(1, PlayerApi.getPSR(14));
  }

  @Test
  public void subtitlingSelectsStreamsStylesAndReportsAvailability() throws Exception {
    start("bd://1.PLAYLIST:00001");
    SubtitlingControl subtitles = (SubtitlingControl) control("org.bluray.media.SubtitlingControl");
    inApp(() -> subtitles.addSubtitleListener(e -> hear(e.getClass().getSimpleName())));
    assertEquals(Arrays.asList("eng", "fra", "spa"), Arrays.asList(subtitles.listAvailableLanguages()));
    subtitles.selectLanguage("fra");
    // The returned value is false although subtitling is on afterwards; isSubtitlingOn reports the
    // new state.
    assertFalse(subtitles.setSubtitling(true));
    assertTrue(subtitles.isSubtitlingOn());
    assertTrue(subtitles.setPipSubtitleMode(true) && subtitles.isPipSubtitleMode());
    assertEquals("fra", subtitles.getCurrentLanguage());
    assertEquals(CodingType.PRESENTATION_GRAPHICS, subtitles.getCurrentSubtitleType());
    // With the presentation graphics stream selected, style 3 is refused; below, the same style is
    // taken on item 1's text subtitle stream.
    assertThrows(TextSubtitleNotAvailableException.class, () -> subtitles.setSubtitleStyle(3));

    // Move the engine to item 1 and tell the player, so that stream 1 is looked up among that
    // item's streams: a text subtitle stream that takes style 3 but not style 26.
    PlayerApi.skipToPlayItem(1);
    engineSide().notifyPlayItemChanged(1);
    subtitles.selectStreamNumber(1);
    assertEquals(CodingType.TEXT_SUBTITLE, subtitles.getCurrentSubtitleType());
    subtitles.setSubtitleStyle(3);
    assertEquals(3, subtitles.getSubtitleStyle());
    assertThrows(SubtitleStyleNotAvailableException.class, () -> subtitles.setSubtitleStyle(26));
    // All four events are drained together at the end, so their order across the play item change
    // and the status notices is checked at once.
    PlayerApi.skipToPlayItem(2);
    engineSide().notifyPlayItemChanged(2);
    engineSide().notifySubtitleStatus(true);
    engineSide().notifySubtitleStatus(false);
    assertEquals(Arrays.asList("SubtitleAvailableEvent", "SubtitleNotAvailableEvent", "SubtitleSelectedEvent",
        "SubtitleNotSelectedEvent"), heard());
  }

  @Test
  public void gainControlsSetLevelDbAndMute() throws Exception {
    start("bd://1.PLAYLIST:00001");
    GainControl overall = player.getGainControl();
    GainControl primary = (GainControl) control("org.bluray.media.PrimaryGainControl");
    GainControl secondary = (GainControl) control("org.bluray.media.SecondaryGainControl");
    inApp(() -> overall.addGainChangeListener(e -> hear(e)));
    // Set a known level and an unmuted state first, then drop what that posted, so the later count
    // starts from a known baseline.
    overall.setLevel(1f);
    overall.setMute(false);
    heard();
    overall.setLevel(0.5f);
    overall.setLevel(0.5f);
    // -6 dB is an amplitude of 10^(-6/20), about 0.501.
    assertEquals(-6f, overall.setDB(-6f), 0f);
    assertEquals(0.501f, overall.getLevel(), 0.001f);
    // Decibels are clamped to the range -120 to 0; at -120 the level reads 0.
    assertEquals(0f, overall.setDB(10f), 0f);
    assertEquals(-120f, overall.setDB(-200f), 0f);
    assertEquals(0f, overall.getLevel(), 0f);
    overall.setMute(true);
    // Six calls since the baseline post five events, the last one carrying the mute.
    List events = heard();
    assertEquals(5, events.size());
    assertTrue(((GainChangeEvent) events.get(4)).getMute());
    // Muting the overall control does not mute the primary one.
    assertFalse(primary.getMute());
    secondary.setMute(true);
    // Muting secondary audio turns off its display flag in the engine.
    assertFalse(PlayerApi.getSecAudioDisp());
    assertTrue(secondary.getMute());
  }

  @Test
  public void panningPositionIsReadBackAndReported() throws Exception {
    start("bd://1.PLAYLIST:00001");
    PanningControl panning = (PanningControl) control("org.bluray.media.PanningControl");
    inApp(() -> panning.addPanningChangeListener(e -> hear(e)));
    // setLeftRight replaces only the left-right value; front-rear keeps the -0.5 from setPosition.
    panning.setPosition(0.5f, -0.5f);
    panning.setLeftRight(-1f);
    assertEquals(-1f, panning.getLeftRight(), 0f);
    assertEquals(-0.5f, panning.getFrontRear(), 0f);
    // Event 1 is the one from setLeftRight, and it carries both current values.
    PanningChangeEvent last = (PanningChangeEvent) heard().get(1);
    assertEquals(-1f, last.getLeftRight(), 0f);
    assertEquals(-0.5f, last.getFrontRear(), 0f);
  }

  @Test
  public void audioMetadataProcessingSwitches() throws Exception {
    start("bd://1.PLAYLIST:00001");
    AudioMetadataControl metadata = (AudioMetadataControl) control("org.bluray.media.AudioMetadataControl");
    metadata.setMetaDataProcessingOn(true);
    assertTrue(metadata.isMetaDataProcessingOn());
    metadata.setMetaDataProcessingOn(false);
    assertFalse(metadata.isMetaDataProcessingOn());
  }

  private static String selection(Object event) {
    // Only the first locator of the selection is compared, in external form.
    return ((MediaSelectSucceededEvent) event).getSelection()[0].toExternalForm();
  }

  @Test
  public void mediaSelectChangesStreamsAndReportsTheSelection() throws Exception {
    start("bd://1.PLAYLIST:00001");
    DVBMediaSelectControl select = (DVBMediaSelectControl) control("org.dvb.media.DVBMediaSelectControl");
    inApp(() -> select.addMediaSelectListener(e -> hear(e)));
    // The selection locators name playlist 1 without a play item; the reported ones gain
    // ITEM:00000 for item 0.
    select.select(new BDLocator("bd://1.PLAYLIST:00001.A1:2"));
    select.select(new Locator[] {new BDLocator("bd://1.PLAYLIST:00001.A2:1"), new BDLocator("bd://1.PLAYLIST:00001.P:3")});
    select.selectServiceMediaComponents(new BDLocator("bd://1.PLAYLIST:00001.A1:1&P:2"));
    select.add(new BDLocator("bd://1.PLAYLIST:00001.V2:4"));
    select.replace(new BDLocator("bd://1.PLAYLIST:00001.A1:1"), new BDLocator("bd://1.PLAYLIST:00001.A1:2"));
    // The replacing A1 stream 2 ends up in PSR 1, and the added V2 stream 4 becomes the current
    // PiP stream.
    assertEquals(2, PlayerApi.getPSR(1));
    assertEquals(4, PlayerApi.pip_getCurrentStreamNumber());
    // Five calls post three events; the third lists A1:1&A2:1&P:2, so the earlier A2:1 choice
    // stays in the reported selection.
    List events = heard();
    assertEquals(3, events.size());
    assertEquals("bd://1.PLAYLIST:00001.ITEM:00000.A1:2", selection(events.get(0)));
    assertEquals("bd://1.PLAYLIST:00001.ITEM:00000.A1:1&A2:1&P:2", selection(events.get(2)));
    // Start PiP on stream 4 so that removing that V2 stream has a running PiP to act on;
    // afterwards pip_time reads -1.
    PlayerApi.pip_start(4);
    select.remove(new BDLocator("bd://1.PLAYLIST:00001.V2:4"));
    assertEquals(-1, PlayerApi.pip_time());

    // A non-BD locator, a locator with no stream, a stream number the item lacks and replacing an
    // A1 stream with a P stream are all refused.
    assertThrows(InvalidLocatorException.class, () -> select.select(new org.davic.net.Locator("dvb://1.2.3")));
    assertThrows(InvalidServiceComponentException.class, () -> select.select(new BDLocator("bd://1.PLAYLIST:00001")));
    assertThrows(InvalidServiceComponentException.class, () -> select.select(new BDLocator("bd://1.PLAYLIST:00001.A1:40")));
    assertThrows(InvalidServiceComponentException.class,
        () -> select.replace(new BDLocator("bd://1.PLAYLIST:00001.A1:1"), new BDLocator("bd://1.PLAYLIST:00001.P:1")));

    // An engine change of P to the value 0xfff posts nothing; a change of A2 to 2 posts one event
    // with that stream in the selection.
    engineSide().notifyStreamChanged("P", 0xfff);
    engineSide().notifyStreamChanged("A2", 2);
    List changes = heard();
    assertEquals(1, changes.size());
    assertEquals("bd://1.PLAYLIST:00001.ITEM:00000.A2:2", selection(changes.get(0)));
  }
}
