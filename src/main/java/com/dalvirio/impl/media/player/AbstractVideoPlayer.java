/*
 * Implements the JMF Player life cycle for subclasses that supply the resources and a
 * presentation. realize, prefetch and start each advance one state, running the earlier steps
 * first when needed, while stop, deallocate and close walk back. All state lives behind the lock
 * the subclass gives, and every transition posts its event while that lock is held. Start hands
 * the current media time to a newly created presentation, and the state becomes Started only when
 * that presentation calls notifyStarted.
 */
package com.dalvirio.impl.media.player;

import com.dalvirio.impl.manager.CallbackData;
import com.dalvirio.impl.manager.CallerContext;
import com.dalvirio.impl.media.presentation.PresentationContext;
import com.dalvirio.impl.media.presentation.ServicePresentation;
import com.dalvirio.impl.util.CallerContextEventMulticaster;

import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

import javax.media.Clock;
import javax.media.ClockStartedError;
import javax.media.ClockStoppedException;
import javax.media.Control;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DeallocateEvent;
import javax.media.GainControl;
import javax.media.IncompatibleSourceException;
import javax.media.IncompatibleTimeBaseException;
import javax.media.MediaTimeSetEvent;
import javax.media.NotPrefetchedError;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.StopEvent;
import javax.media.StopTimeChangeEvent;
import javax.media.Time;
import javax.media.TimeBase;
import javax.media.protocol.DataSource;

import org.apache.log4j.Logger;
import org.davic.media.ResourceReturnedEvent;
import org.davic.media.ResourceWithdrawnEvent;
import org.havi.ui.HScreen;
import org.havi.ui.HVideoDevice;

/**
 * The JMF Player state machine: Unrealized, Realized, Prefetched and Started. Each transition
 * completes before the call returns, and the transition events go to each ControllerListener in
 * the caller context that added it. Starting creates the presentation, which reports back through
 * notifyStarted().
 */
public abstract class AbstractVideoPlayer implements Player {
  private static final Logger log = Logger.getLogger(AbstractVideoPlayer.class);
  /**
   * Shared by every player and therefore incremented under the class lock; the first player gets
   * the id "[Player 1] ".
   */
  private static int playerCount = 0;

  /**
   * Supplied by the subclass so its own code can guard the same state; Java monitors are
   * reentrant, which lets one transition call another while holding the lock.
   */
  private final Object lock;
  private final String id;
  private final PlayerClock clock = new PlayerClock();
  private final Vector controls = new Vector();
  private final CallerContextEventMulticaster controllerListeners = new CallerContextEventMulticaster() {
    public void dispatch(EventListener l, EventObject e) {
      ((ControllerListener) l).controllerUpdate((ControllerEvent) e);
    }
  };
  /**
   * The JMF Controller constants rise from Unrealized through Realized and Prefetched to Started,
   * so the comparisons below order states by value.
   */
  private int state = Unrealized;
  /**
   * The state the latest request aims at; it travels in each transition event and is lowered again
   * when a step fails.
   */
  private int targetState = Unrealized;
  private boolean closed;
  private boolean withdrawn;
  private DataSource source;
  protected ServicePresentation presentation;

  /**
   * @param cc the context of the application that owns the player: the player closes when it is
   *     destroyed
   * @param lock guards the player's state
   */
  protected AbstractVideoPlayer(CallerContext cc, Object lock) {
    this.lock = lock;
    synchronized(AbstractVideoPlayer.class) {
      id = "[Player " + (++playerCount) + "] ";
    }
    // Keyed by this player, so each player has its own entry; CallerContextImpl.destroy calls
    // close on the thread that destroys the context, not on the context's own thread.
    cc.addCallbackData(new CallbackData() {
      public void destroy(CallerContext context) {
        close();
      }

      public void pause(CallerContext context) {
      }

      public void active(CallerContext context) {
      }
    }, this);
  }

  protected abstract ServicePresentation createPresentation();

  /**
   * Returns null on success or an object naming what was missing, whose toString realize posts in
   * a ResourceUnavailableEvent.
   */
  protected abstract Object doAcquireRealizeResources();

  protected abstract void doReleaseRealizedResources();

  /** A non-null result names what could not be had. */
  protected Object doAcquirePrefetchResources() {
    return null;
  }

  protected void doReleasePrefetchedResources() {
  }

  /** False when the stop time can't be taken. */
  protected abstract boolean doSetStopTime(Time stopTime);

  public String getId() {
    return id;
  }

  public Object getLock() {
    return lock;
  }

  protected void addControls(ControlBase[] added) {
    controls.addAll(Arrays.asList(added));
  }

  public Control[] getControls() {
    // A fresh array, so callers cannot change the player's list of controls.
    Control[] result = new Control[controls.size()];
    controls.copyInto(result);
    return result;
  }

  /** The first control that implements the named class or interface. */
  public Control getControl(String interfaceName) {
    Class type;
    try {
      // An unknown class name yields null rather than an exception.
      type = Class.forName(interfaceName);
    }
    catch(ClassNotFoundException ex) {
      return null;
    }
    for(Iterator ii = controls.iterator(); ii.hasNext();) {
      Control control = (Control) ii.next();
      // Controls are searched in the order addControls added them, so when two match, the earlier
      // one wins.
      if(type.isInstance(control)) return control;
    }
    return null;
  }

  public GainControl getGainControl() {
    return (GainControl) getControl(GainControl.class.getName());
  }

  public boolean isClosed() {
    synchronized(lock) {
      return closed;
    }
  }

  public boolean isStarted() {
    return getState() == Started;
  }

  public int getState() {
    synchronized(lock) {
      return state;
    }
  }

  public int getTargetState() {
    synchronized(lock) {
      return targetState;
    }
  }

  public void setSource(DataSource source) throws IOException, IncompatibleSourceException {
    synchronized(lock) {
      this.source = source;
    }
  }

  public DataSource getSource() {
    synchronized(lock) {
      return source;
    }
  }

  /** null unless started */
  protected ServicePresentation getPresentation() {
    return presentation;
  }

  protected Clock getClock() {
    return clock;
  }

  // ----- state transitions -----

  public void realize() {
    synchronized(lock) {
      if(closed) return;
      // The target is raised, never lowered, so a realize while a prefetch is pending keeps
      // Prefetched as the target.
      if(targetState < Realized) targetState = Realized;
      if(state != Unrealized) {
        // Past Unrealized, the event repeats the current state as both previous and current; a
        // Prefetched player gets RealizeCompleteEvent(Prefetched, Prefetched) and nothing is
        // acquired.
        postEvent(new RealizeCompleteEvent(this, state, state, targetState));
        return;
      }
      Object failure = doAcquireRealizeResources();
      if(failure != null) {
        // A failure leaves the state Unrealized and resets the target, so a prefetch or start that
        // called this stops short.
        targetState = Unrealized;
        postEvent(new ResourceUnavailableEvent(this, failure.toString()));
        return;
      }
      state = Realized;
      postEvent(new RealizeCompleteEvent(this, Unrealized, Realized, targetState));
    }
  }

  /** Realizes first when needed. */
  public void prefetch() {
    synchronized(lock) {
      if(closed) return;
      if(targetState < Prefetched) targetState = Prefetched;
      // If realize fails, the state stays Unrealized and the target drops to Unrealized; the test
      // below then returns with no second event, since ResourceUnavailableEvent was already
      // posted.
      if(state == Unrealized) realize();
      if(state != Realized) {
        // A Prefetched or Started player gets an event that repeats its current state, as in
        // realize.
        if(state > Realized) postEvent(new PrefetchCompleteEvent(this, state, state, targetState));
        return;
      }
      Object failure = doAcquirePrefetchResources();
      if(failure != null) {
        // The target falls back to Realized, the state actually held, so a later prefetch can try
        // again.
        targetState = Realized;
        postEvent(new ResourceUnavailableEvent(this, failure.toString()));
        return;
      }
      state = Prefetched;
      postEvent(new PrefetchCompleteEvent(this, Realized, Prefetched, targetState));
    }
  }

  /** Prefetches first when needed, then starts now. */
  public void start() {
    synchronized(lock) {
      if(closed || state == Started) return;
      // Set before prefetch, so the events posted during realize and prefetch name Started as the
      // target.
      targetState = Started;
      prefetch();
      // This runs only when prefetch succeeded, and passing the time base's current time means
      // start now.
      if(state == Prefetched) syncStart(clock.getTimeBase().getTime());
    }
  }

  /**
   * Starts the clock at the time-base time and the presentation at the current media time. The
   * player is Started when the presentation calls notifyStarted().
   */
  public void syncStart(Time at) {
    synchronized(lock) {
      // A direct call on a started or unprefetched player throws, where start would return
      // quietly.
      if(state == Started) throw new ClockStartedError("syncStart on a started player");
      if(state != Prefetched) throw new NotPrefetchedError("syncStart");
      targetState = Started;
      Time mediaTime = clock.getMediaTime();
      clock.syncStart(at);
      // A new presentation is made on every start and dropped again in stop, so it is non-null
      // only from syncStart until stop.
      presentation = createPresentation();
      presentation.start(mediaTime);
    }
  }

  /** Enters Started and posts StartEvent. */
  public void notifyStarted() {
    synchronized(lock) {
      // The event names Prefetched as the previous state, the only state syncStart accepts.
      state = Started;
      postEvent(new StartEvent(this, Prefetched, Started, Started, getMediaTime(), clock.getTimeBase().getTime()));
    }
  }

  public void stop() {
    synchronized(lock) {
      // Calling stop on a player that is not Started posts nothing.
      if(state == Started) stop(new StopByRequestEvent(this, Started, Prefetched, Prefetched, getMediaTime()));
    }
  }

  /**
   * Stops the presentation and the clock and moves to the event's target state, releasing the
   * prefetched resources when that is Realized, then posts the event. Only a started player stops.
   * Any target other than Prefetched is Realized: libbluray's StopByResourceLossEvent keeps no
   * states.
   */
  protected void stop(StopEvent event) {
    synchronized(lock) {
      // A second stop, or one arriving after close's own stop, returns here without touching the
      // presentation.
      if(state != Started) return;
      presentation.stop();
      presentation = null;
      clock.stop();
      // StopByRequestEvent targets Prefetched and keeps the prefetched resources; an event
      // targeting Realized, or any other state, also releases them.
      int target = event.getTargetState() == Prefetched ? Prefetched : Realized;
      if(target == Realized) doReleasePrefetchedResources();
      state = targetState = target;
      // The state is updated before the event is posted, so a listener that reads getState sees
      // the new state.
      postEvent(event);
    }
  }

  /** Releases the prefetched resources; a started player throws ClockStartedError. */
  public void deallocate() {
    synchronized(lock) {
      if(closed) return;
      if(state == Started) throw new ClockStartedError("deallocate on a started player");
      // From Realized nothing is released and the event is DeallocateEvent(Realized, Realized);
      // from Prefetched it is (Prefetched, Realized).
      int previous = state;
      if(state == Prefetched) {
        doReleasePrefetchedResources();
        state = Realized;
      }
      // The target drops to the current state, which cancels any pending higher target.
      targetState = state;
      postEvent(new DeallocateEvent(this, previous, state, state, getMediaTime()));
    }
  }

  /** Stops, releases all resources and every control, and posts ControllerClosedEvent. */
  public void close() {
    synchronized(lock) {
      if(closed) return;
      // Stopping first takes a started player back to Prefetched, where the release steps below
      // find it.
      stop();
      if(state == Prefetched) doReleasePrefetchedResources();
      if(state >= Realized) doReleaseRealizedResources();
      // Set before the controls are released and the event posted; from then on, realize,
      // prefetch, start, deallocate and setMediaTime return at once.
      closed = true;
      for(Iterator ii = controls.iterator(); ii.hasNext();) {
        ((ControlBase) ii.next()).release();
      }
      postEvent(new ControllerClosedEvent(this));
      controllerListeners.cleanup();
    }
  }

  // ----- resources -----

  protected void lostResource() {
    synchronized(lock) {
      // Only a flag is set and an event posted; the player's state is unchanged.
      withdrawn = true;
      postEvent(new ResourceWithdrawnEvent(this));
    }
  }

  protected void regainedResource() {
    synchronized(lock) {
      withdrawn = false;
      postEvent(new ResourceReturnedEvent(this));
    }
  }

  protected boolean resourcesAreWithdrawn() {
    synchronized(lock) {
      return withdrawn;
    }
  }

  public HVideoDevice getVideoDevice() {
    // Every player reports the default device of the default screen.
    return HScreen.getDefaultHScreen().getDefaultHVideoDevice();
  }

  // ----- events -----

  public void addControllerListener(ControllerListener listener) {
    controllerListeners.addListenerOnce(listener);
  }

  public void removeControllerListener(ControllerListener listener) {
    controllerListeners.removeListener(listener);
  }

  protected void postEvent(ControllerEvent event) {
    if(log.isDebugEnabled()) log.debug(id + "post " + event);
    controllerListeners.multicast(event);
  }

  // ----- clock -----

  public void setTimeBase(TimeBase master) throws IncompatibleTimeBaseException {
    clock.setTimeBase(master);
  }

  public TimeBase getTimeBase() {
    return clock.getTimeBase();
  }

  /** Posts StopTimeChangeEvent when the stop time is taken. */
  public void setStopTime(Time stopTime) {
    synchronized(lock) {
      // When the subclass refuses, the clock keeps its old stop time and no event is posted.
      if(doSetStopTime(stopTime)) {
        clock.setStopTime(stopTime);
        postEvent(new StopTimeChangeEvent(this, stopTime));
      }
    }
  }

  /** Clock.RESET when none is set */
  public Time getStopTime() {
    return clock.getStopTime();
  }

  public void setMediaTime(Time now) {
    setMediaTime(now, true);
  }

  /** A started player's presentation seeks too; postEvent posts MediaTimeSetEvent. */
  public void setMediaTime(Time now, boolean postEvent) {
    synchronized(lock) {
      if(closed) return;
      // The presentation seeks before the clock is set; a closed player ignores the call.
      if(presentation != null) presentation.setMediaTime(now);
      clock.setMediaTime(now);
      if(postEvent) postEvent(new MediaTimeSetEvent(this, now));
    }
  }

  /** PresentationContext.CLOSED_TIME itself once closed. */
  public Time getMediaTime() {
    synchronized(lock) {
      // After close, the clock is no longer consulted.
      return closed ? PresentationContext.CLOSED_TIME : clock.getMediaTime();
    }
  }

  public long getMediaNanoseconds() {
    return getMediaTime().getNanoseconds();
  }

  public Time getSyncTime() {
    return clock.getSyncTime();
  }

  public Time mapToTimeBase(Time t) throws ClockStoppedException {
    return clock.mapToTimeBase(t);
  }

  public float getRate() {
    return clock.getRate();
  }

  public float setRate(float factor) {
    clockSetRate(factor, true);
    // Returns the rate the clock reports after the change, which callers should use rather than
    // the factor they asked for.
    return getRate();
  }

  /** postEvent posts RateChangeEvent. */
  protected void clockSetRate(float factor, boolean postEvent) {
    synchronized(lock) {
      clock.setRate(factor);
      if(postEvent) postEvent(new RateChangeEvent(this, clock.getRate()));
    }
  }

  public Time getDuration() {
    return DURATION_UNKNOWN;
  }

  public Time getStartLatency() {
    return LATENCY_UNKNOWN;
  }

  // ----- no components, no slave controllers -----

  public Component getVisualComponent() {
    return null;
  }

  public Component getControlPanelComponent() {
    return null;
  }

  public void addController(Controller controller) throws IncompatibleTimeBaseException {
    // A service player can neither be slaved nor take slaves, so removeController below has
    // nothing to remove.
    throw new IncompatibleTimeBaseException("a service player takes no other controller");
  }

  public void removeController(Controller controller) {
  }
}
