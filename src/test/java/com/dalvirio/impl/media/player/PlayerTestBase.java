/*
 * Shared fixture for the player tests: before each test it inserts the example disc, selects its
 * title in the service context and creates an application caller context, which is destroyed
 * afterwards. Player calls that must come from the application go through inApp. Listeners record
 * through hear into a thread-safe queue, since they run on the context's thread, and heard flushes
 * the context before draining.
 */
package com.dalvirio.impl.media.player;

import com.dalvirio.impl.example.PlayerExample;
import com.dalvirio.impl.manager.CallerContextImpl;
import com.dalvirio.impl.manager.CallerContextManager;
import com.dalvirio.impl.manager.ManagerManager;
import com.dalvirio.impl.manager.ServiceManager;
import com.dalvirio.impl.media.source.PlaylistDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.bluray.net.BDLocator;
import org.bluray.ti.PlayList;
import org.bluray.ti.Title;
import org.junit.After;
import org.junit.Before;

/**
 * The program's start as the example joins it: the example's disc, its title selected, a player
 * created, listened to and started in an application's caller context.
 */
public abstract class PlayerTestBase {
  protected static final long SECOND = 1000000000L;

  protected Title title;
  protected CallerContextImpl app;
  protected PlaylistPlayer player;
  /** what the application heard in its own context */
  protected final LinkedBlockingQueue heard = new LinkedBlockingQueue();

  protected interface Action {
    void run() throws Exception;
  }

  @Before
  public void insertDisc() throws Exception {
    title = PlayerExample.insertDisc();
    ((ServiceManager) ManagerManager.getInstance(ServiceManager.class)).getServiceContext().select(title);
    app = new CallerContextImpl("application");
  }

  @After
  public void destroyApplication() {
    app.destroy();
  }

  /** Runs the action in the application's context; what it throws is thrown here. */
  protected void inApp(final Action action) throws Exception {
    // One-element array because the lambda cannot assign a local variable; the exception is
    // rethrown once inContext has returned.
    final Exception[] thrown = new Exception[1];
    PlayerExample.inContext(app, () -> {
      try {
        action.run();
      }
      catch(Exception ex) {
        thrown[0] = ex;
      }
    });
    if(thrown[0] != null) throw thrown[0];
  }

  protected PlaylistPlayer create(String url) throws Exception {
    // Playlist ids start at 1, so id n is at index n - 1; the full locator also goes to the
    // source, so a mark or play item in it sets where playback starts.
    final PlayList playList = title.getPlayLists()[new BDLocator(url).getPlayListId() - 1];
    final BDLocator locator = new BDLocator(url);
    inApp(() -> {
      player = new PlaylistPlayer(app);
      player.addControllerListener(e -> hear(e));
      player.setSource(new PlaylistDataSource(playList, locator));
    });
    return player;
  }

  /** Created and started, and what that posted taken. */
  protected PlaylistPlayer start(String url) throws Exception {
    create(url);
    inApp(() -> player.start());
    // Discard the startup events so that tests see only what follows.
    heard();
    return player;
  }

  protected Object control(String name) {
    return player.getControl(name);
  }

  /** What the application has heard since the last call, once its context has run it. */
  protected List heard() throws InterruptedException {
    PlayerExample.flush(app);
    List result = new ArrayList();
    heard.drainTo(result);
    return result;
  }

  /** Keeps what a listener hears in the application's context; elsewhere it is lost. */
  protected void hear(Object event) {
    CallerContextManager manager = (CallerContextManager) ManagerManager.getInstance(CallerContextManager.class);
    // Events delivered on any other context are dropped, so the assertions also check that
    // delivery went through the application's context.
    if(manager.getCurrentContext() == app) heard.add(event);
  }

  protected static List types(List events) {
    List types = new ArrayList();
    for(Object event : events) {
      // Simple class names make event sequences comparable as lists of strings.
      types.add(event.getClass().getSimpleName());
    }
    return types;
  }
}
