package com.dalvirio.impl.media.player;

import javax.media.Player;

/** A player that presents a service. */
public interface ServicePlayer extends Player {
}
