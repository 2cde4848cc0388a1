package com.dalvirio.impl.media.player;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import javax.media.DurationUpdateEvent;
import javax.media.Time;

import org.junit.Test;

/** The player's own jobs: source, start, current player, stop time, end of media, title change, rate. */
public class PlayerJobsTest extends PlayerTestBase {
  @Test
  public void startPostsPlaylistDurationBeforeStartEvent() throws Exception {
    create("bd://1.PLAYLIST:00001");
    inApp(() -> player.start());
    List events = heard();
    assertEquals(Arrays.asList("RealizeCompleteEvent", "PrefetchCompleteEvent", "DurationUpdateEvent", "StartEvent"),
        types(events));
    assertEquals(180 * SECOND, ((DurationUpdateEvent) events.get(2)).getDuration().getNanoseconds());
    assertEquals(180 * SECOND, player.getDuration().getNanoseconds());
  }
}
