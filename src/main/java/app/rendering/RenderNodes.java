/*
 * Static helper that builds a new RenderNode carrying the given debug name.
 */
package app.rendering;

import android.graphics.RenderNode;

public final class RenderNodes {

  public static RenderNode createRenderNode(String name) {
    return new RenderNode(name);
  }
}
