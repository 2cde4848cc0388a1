/*
 * Drives a playlist player end to end from one thread. It loads a three-playlist disc into the
 * engine, selects its title and resolves the locator argument to one of the title's playlists. It
 * then creates, starts and later closes a PlaylistPlayer from inside an application caller
 * context. Between these steps it plays the engine's part by reporting a play item and a mark to
 * the started player. inContext waits for a block to finish, and flush waits until events already
 * queued to the application have printed, which keeps the output in step order.
 */
package com.dalvirio.impl.example;

import com.dalvirio.impl.bdj.PlayerApi;
import com.dalvirio.impl.bdmv.PlaylistInfo;
import com.dalvirio.impl.bdmv.StreamInfo;
import com.dalvirio.impl.bdmv.TIClip;
import com.dalvirio.impl.bdmv.TIMark;
import com.dalvirio.impl.bluray.ti.PlayListImpl;
import com.dalvirio.impl.bluray.ti.TitleImpl;
import com.dalvirio.impl.manager.CallerContext;
import com.dalvirio.impl.manager.CallerContextImpl;
import com.dalvirio.impl.manager.ManagerManager;
import com.dalvirio.impl.manager.ServiceManager;
import com.dalvirio.impl.media.player.AbstractServicePlayer;
import com.dalvirio.impl.media.player.PlaylistPlayer;
import com.dalvirio.impl.media.source.PlaylistDataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;

import org.bluray.media.PlaybackControl;
import org.bluray.media.PlaybackListener;
import org.bluray.media.PlaybackMarkEvent;
import org.bluray.media.PlaybackPlayItemEvent;
import org.bluray.media.PrimaryAudioControl;
import org.bluray.media.SubtitlingControl;
import org.bluray.net.BDLocator;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.CodingType;
import org.bluray.ti.PlayList;
import org.bluray.ti.Title;

/**
 * Plays a PlayList of a small disc, taking both outside parts: the disc application, which creates
 * the player in its caller context and uses its controls, and the playback engine, which reports
 * a play item and a mark reached. Prints each event and value it gets.
 *
 * Usage: PlayerExample [bd://1.PLAYLIST:00001]
 */
public class PlayerExample {
  /**
   * One second in nanoseconds, the unit of every time in PlaylistInfo, TIClip and TIMark.
   */
  private static final long SECOND = 1000000000L;

  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "bd://1.PLAYLIST:00001";
    Title title = insertDisc();
    ((ServiceManager) ManagerManager.getInstance(ServiceManager.class)).getServiceContext().select(title);
    PlayList playList = null;
    BDLocator locator;
    try {
      locator = new BDLocator(url);
      playList = findPlayList(title, locator.getPlayListId());
    }
    catch(org.davic.net.InvalidLocatorException ex) {
      // A malformed locator also leaves playList null, so the check below reports it and returns
      // before locator is used.
      locator = null;
    }
    if(playList == null) {
      System.out.println("Bad locator: " + url + " names no playlist of " + title.getName());
      return;
    }

    final CallerContextImpl app = new CallerContextImpl("disc application");
    final PlaylistDataSource source = new PlaylistDataSource(playList, locator);
    // A one-element array lets the anonymous Runnable store the player, since a local variable
    // captured by it must be final.
    final PlaylistPlayer[] player = new PlaylistPlayer[1];
    // The listeners are added from the application's thread, so their events are delivered in that
    // context; the constructor also ties the player to app, so destroying app closes it.
    inContext(app, new Runnable() {
      public void run() {
        player[0] = new PlaylistPlayer(app);
        player[0].addControllerListener(new ControllerListener() {
          public void controllerUpdate(ControllerEvent event) {
            System.out.println("event: " + event.getClass().getSimpleName());
          }
        });
        ((PlaybackControl) player[0].getControl("org.bluray.media.PlaybackControl")).addPlaybackControlListener(
            new PlaybackListener() {
              public void markReached(PlaybackMarkEvent event) {
                System.out.println("mark reached: " + event.getMark());
              }

              public void playItemReached(PlaybackPlayItemEvent event) {
                System.out.println("play item reached: " + event.getPlayItem());
              }
            });
        try {
          player[0].setSource(source);
        }
        catch(Exception ex) {
          System.out.println("setSource: " + ex);
        }
        player[0].start();
      }
    });
    // start posts its transition events to the application context, and waiting here lets them
    // print before the times below.
    flush(app);
    System.out.println("playing " + url + " from " + (int) player[0].getMediaTime().getSeconds()
        + " s, duration " + (int) player[0].getDuration().getSeconds() + " s");

    // the engine's part: playback reaches mark 1
    PlayerApi.skipToMark(1);
    AbstractServicePlayer started = AbstractServicePlayer.getCurrentStartedPlayer();
    // Only the low 16 bits of PSR 7 are passed on as the play item number.
    started.notifyPlayItemChanged(RegisterAccess.getInstance().getPSR(7) & 0xffff);
    started.notifyPlayMarkChanged(1);
    // Flushing lets the play item and mark listeners print before the controls are used.
    flush(app);

    inContext(app, new Runnable() {
      public void run() {
        PrimaryAudioControl audio = (PrimaryAudioControl) player[0].getControl("org.bluray.media.PrimaryAudioControl");
        String[] languages = audio.listAvailableLanguages();
        System.out.println("audio languages: " + Arrays.asList(languages));
        try {
          // The last listed language is chosen; an empty list makes the index -1, and the
          // exception this throws is caught and printed like a refused selection.
          audio.selectLanguage(languages[languages.length - 1]);
        }
        catch(Exception ex) {
          System.out.println("selectLanguage: " + ex);
        }
        System.out.println("audio language: " + audio.getCurrentLanguage());
        SubtitlingControl subtitles = (SubtitlingControl) player[0].getControl("org.bluray.media.SubtitlingControl");
        System.out.println("subtitle languages: " + Arrays.asList(subtitles.listAvailableLanguages()));
        player[0].stop();
        player[0].close();
      }
    });
    flush(app);
    // Destroying the context calls the player's callback data, whose close returns at once because
    // the player is already closed; any runnable given afterwards is dropped.
    app.destroy();
  }

  /**
   * Compares ids, not locators, and returns null when the title lists no playlist with that id.
   */
  private static PlayList findPlayList(Title title, int playListId) {
    PlayList[] playLists = title.getPlayLists();
    for(int i = 0; i < playLists.length; i++) {
      if(playLists[i].getId() == playListId) return playLists[i];
    }
    return null;
  }

  /** Runs the code in the caller context and waits for it. */
  public static void inContext(CallerContext cc, final Runnable code) throws InterruptedException {
    final CountDownLatch done = new CountDownLatch(1);
    cc.runInContext(new Runnable() {
      public void run() {
        try {
          code.run();
        }
        finally {
          // Counting down in finally means that an exception thrown by the code, which the context
          // logs, still releases the waiting caller.
          done.countDown();
        }
      }
    });
    done.await();
  }

  /** Waits until the callbacks already given to the caller context have run. */
  public static void flush(CallerContext cc) throws InterruptedException {
    // The context runs runnables one at a time and in order, so an empty runnable queued now runs
    // only after everything queued before it.
    inContext(cc, new Runnable() {
      public void run() {
      }
    });
  }

  private static StreamInfo[] streams(String langs, CodingType coding) {
    // Splitting an empty string would yield one empty name, so "" is mapped to zero streams;
    // "eng,fra" gives stream 1 "eng" and stream 2 "fra".
    String[] names = langs.length() == 0 ? new String[0] : langs.split(",");
    StreamInfo[] result = new StreamInfo[names.length];
    for(int i = 0; i < names.length; i++) {
      result[i] = new StreamInfo(names[i], coding);
    }
    return result;
  }

  /**
   * Loads the disc into the engine and returns its title 1. PlayList 1: three play items (0, 60
   * and 120 s) with audio, secondary audio and subtitles in several languages and a three-angle
   * second item, marks at 0, 60, 90 (link point) and 120 s, 180 s long. PlayList 2: one play item,
   * marks at 0 and 30 s, 45 s long. PlayList 3 is on the disc but not in the title.
   */
  public static Title insertDisc() throws org.davic.net.InvalidLocatorException {
    CodingType ac3 = CodingType.DOLBY_AC3_AUDIO;
    CodingType pg = CodingType.PRESENTATION_GRAPHICS;
    HashMap disc = new HashMap();
    disc.put(new Integer(1), new PlaylistInfo(new TIClip[] {
        new TIClip(0, streams("eng,fra", ac3), streams("eng,deu", ac3), streams("eng,fra,spa", pg), 1),
        new TIClip(60 * SECOND, streams("eng,jpn", ac3), streams("eng", ac3),
            streams("eng", CodingType.TEXT_SUBTITLE), 3),
        new TIClip(120 * SECOND, streams("eng", ac3), streams("", ac3), streams("", pg), 1)},
        new TIMark[] {new TIMark(1, 0), new TIMark(1, 60 * SECOND), new TIMark(2, 90 * SECOND),
            new TIMark(1, 120 * SECOND)},
        180 * SECOND, 1));
    disc.put(new Integer(2), new PlaylistInfo(new TIClip[] {
        new TIClip(0, streams("eng", ac3), streams("", ac3), streams("eng", pg), 1)},
        new TIMark[] {new TIMark(1, 0), new TIMark(1, 30 * SECOND)}, 45 * SECOND, 1));
    disc.put(new Integer(3), new PlaylistInfo(new TIClip[] {
        new TIClip(0, streams("eng", ac3), streams("", ac3), streams("", pg), 1)},
        new TIMark[0], 10 * SECOND, 1));
    PlayerApi.insertDisc(disc);
    // Only playlists 1 and 2 go into the title's array, so findPlayList cannot return playlist 3
    // even though the engine holds it.
    return new TitleImpl(new BDLocator("bd://1"), new PlayList[] {
        new PlayListImpl(new BDLocator("bd://1.PLAYLIST:00001")),
        new PlayListImpl(new BDLocator("bd://1.PLAYLIST:00002"))});
  }
}
