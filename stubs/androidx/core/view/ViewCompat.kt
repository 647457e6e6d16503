// Stand-in for androidx.core's view helpers (not served on Maven Central): window insets through
// the platform WindowInsets.
package androidx.core.view

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    fun setOnApplyWindowInsetsListener(view: View, listener: OnApplyWindowInsetsListener?) {
        view.setOnApplyWindowInsetsListener(listener?.let { l ->
            View.OnApplyWindowInsetsListener { v, insets -> l.onApplyWindowInsets(v, WindowInsetsCompat(insets)).toWindowInsets() }
        })
    }
}

class WindowInsetsCompat(private val insets: WindowInsets) {
    fun toWindowInsets(): WindowInsets = insets

    /**
     * Returns the platform android.graphics.Insets here, unlike androidx.core, whose getInsets
     * returns androidx.core.graphics.Insets.
     */
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    object Type {
        fun systemBars() = WindowInsets.Type.systemBars()
        fun ime() = WindowInsets.Type.ime()
    }

    companion object {
        val CONSUMED = WindowInsetsCompat(WindowInsets.CONSUMED)
    }
}
