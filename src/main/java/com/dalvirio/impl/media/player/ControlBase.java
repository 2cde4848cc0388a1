/*
 * Base for player controls: a synchronized enabled flag, no AWT component, and an empty release
 * hook that subclasses override to let go of what they hold when the player closes.
 */
package com.dalvirio.impl.media.player;

import java.awt.Component;

import javax.media.Control;

/**
 * Base of the controls of a player. A control has no component of its own.
 */
public class ControlBase implements Control {
  private boolean enabled;

  public ControlBase(boolean enabled) {
    this.enabled = enabled;
  }

  public synchronized boolean isEnabled() {
    return enabled;
  }

  public synchronized void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public Component getControlComponent() {
    return null;
  }

  /** Called when the player is closed. */
  protected void release() {
  }
}
