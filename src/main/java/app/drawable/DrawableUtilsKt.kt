/*
 * Converts a drawable's intrinsic dimensions into a Compose Size and lazily creates one
 * main-looper Handler.
 */
package app.drawable

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Size

internal val Drawable.intrinsicSize: Size
  get() = if (intrinsicWidth >= 0 && intrinsicHeight >= 0) {
    Size(intrinsicWidth.toFloat(), intrinsicHeight.toFloat())
  } else {
    // Either dimension being negative gives Unspecified.
    Size.Unspecified
  }

internal val mainHandler by lazy(LazyThreadSafetyMode.NONE) { Handler(Looper.getMainLooper()) }
