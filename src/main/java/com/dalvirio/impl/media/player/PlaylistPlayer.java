/*
 * Service player for a playlist source, created in a given caller context; its presentation plays
 * the source, which the cast requires to be a PlaylistDataSource.
 */
package com.dalvirio.impl.media.player;

import com.dalvirio.impl.manager.CallerContext;
import com.dalvirio.impl.media.presentation.ServicePresentation;
import com.dalvirio.impl.media.source.PlaylistDataSource;

/**
 * The player of a PlayList of the current title, as the program creates it for an application.
 */
public class PlaylistPlayer extends AbstractServicePlayer {
  public PlaylistPlayer(CallerContext cc) {
    super(cc, new Object());
  }

  protected ServicePresentation createPresentation() {
    return new ServicePresentation(this, (PlaylistDataSource) getSource());
  }
}
