package app.drawable

import android.graphics.drawable.Animatable
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asAndroidColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/**
 * Draws an Android Drawable as a Compose Painter. The remember lifecycle attaches the callback and
 * starts or stops animation.
 */
internal class DrawablePainter(val drawable: Drawable) : Painter(), RememberObserver {

  /**
   * Read in onDraw, so each drawable invalidation triggers a recomposed draw.
   */
  private var frameCount by mutableStateOf(0)

  private var size by mutableStateOf(drawable.intrinsicSize)

  private val callback: Drawable.Callback by lazy { createCallback() }

  private inner class DrawableCallback : Drawable.Callback {

    override fun invalidateDrawable(d: Drawable) {
      frameCount++

      // Always update the intrinsic size when the drawable is invalidated.
      size = drawable.intrinsicSize
    }

    override fun scheduleDrawable(d: Drawable, what: Runnable, time: Long) {
      // Frames run on the main looper at the uptime the drawable asks for.
      mainHandler.postAtTime(what, time)
    }

    override fun unscheduleDrawable(d: Drawable, what: Runnable) = mainHandler.removeCallbacks(what)
  }

  private fun createCallback(): Drawable.Callback = DrawableCallback()

  init {
    // Update the drawable's bounds to match the intrinsic size so it can draw when used
    // by this painter. If the drawable has no intrinsic size, the bounds are left untouched.
    if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
      drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    }
  }

  override fun applyAlpha(alpha: Float): Boolean {
    // Maps 0..1 to 0..255, e.g. 0.5 gives 127.5, rounded to 128; out-of-range input is clamped.
    drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
    return true
  }

  override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
    drawable.colorFilter = colorFilter?.asAndroidColorFilter()
    return true
  }

  override fun applyLayoutDirection(layoutDirection: LayoutDirection): Boolean {
    return drawable.setLayoutDirection(
      when (layoutDirection) {
        LayoutDirection.Ltr -> android.util.LayoutDirection.LTR
        LayoutDirection.Rtl -> android.util.LayoutDirection.RTL
      }
    )
  }

  override val intrinsicSize: Size
    get() = size

  override fun DrawScope.onDraw() {
    drawIntoCanvas { canvas ->
      // Read this property to ensure we invalidate when it changes.
      @Suppress("UNUSED_VARIABLE") val frameCount = frameCount

      try {
        // Restored in finally so the scale never leaks into later drawing, even if draw throws.
        canvas.save()

        // On API 28-30 an AnimatedImageDrawable is scaled to the draw size instead of
        // getting new bounds.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.R && drawable is AnimatedImageDrawable) {
          // Here size is the draw area and intrinsicSize the drawable's own, e.g. 200 wide over
          // 100 intrinsic scales by 2.
          canvas.scale(
            size.width / intrinsicSize.width,
            size.height / intrinsicSize.height,
          )
        } else {
          drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
        }

        // Draw the drawable into the compose-provided canvas.
        drawable.draw(canvas.nativeCanvas)
      } finally {
        canvas.restore()
      }
    }
  }

  override fun onRemembered() {
    // Drawable keeps its callback weakly, so the lazy property holds the one instance alive.
    drawable.callback = callback
    drawable.setVisible(true, true)
    (drawable as? Animatable)?.start()
  }

  override fun onForgotten() {
    // Forgetting and abandoning release the drawable the same way.
    onAbandoned()
  }

  override fun onAbandoned() {
    (drawable as? Animatable)?.stop()
    drawable.setVisible(false, false)
    // Detaching stops invalidations from reaching this painter after it is released.
    drawable.callback = null
  }
}
