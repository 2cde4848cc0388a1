/*
 * Geometry helpers between normalized HAVi screen areas and the pixels of a screen configuration.
 */
package com.dalvirio.impl.media.player;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.havi.ui.HScreenConfiguration;
import org.havi.ui.HScreenRectangle;

class Util {
  /**
   * The pixels of the configuration that a normalized screen area covers. The configuration's
   * pixels span its own screen area; for example half of a full-screen 1920x1080 configuration is
   * 960x540.
   */
  static Rectangle toRectangle(HScreenConfiguration config, HScreenRectangle area) {
    Dimension pixels = config.getPixelResolution();
    HScreenRectangle screen = config.getScreenArea();
    // Pixels per unit of normalized screen; offsets are taken from the configuration's own origin,
    // so an area at that origin maps to pixel 0.
    float sx = pixels.width / screen.width;
    float sy = pixels.height / screen.height;
    return new Rectangle(Math.round((area.x - screen.x) * sx), Math.round((area.y - screen.y) * sy),
        Math.round(area.width * sx), Math.round(area.height * sy));
  }

  /** The intersection of the two areas; an empty one has zero width and height. */
  static HScreenRectangle clipToRect(HScreenRectangle area, HScreenRectangle clip) {
    // For example, area (0.75, 0.5, 0.5, 0.5) clipped to the full screen (0, 0, 1, 1) keeps x
    // 0.75, but its right edge drops from 1.25 to 1, so the width becomes 0.25; disjoint areas
    // clamp to 0.
    float x = Math.max(area.x, clip.x);
    float y = Math.max(area.y, clip.y);
    float right = Math.min(area.x + area.width, clip.x + clip.width);
    float bottom = Math.min(area.y + area.height, clip.y + clip.height);
    return new HScreenRectangle(x, y, Math.max(right - x, 0f), Math.max(bottom - y, 0f));
  }
}
