// Stand-in for androidx.core's View extensions (core-ktx, not served on Maven Central): isVisible.
package androidx.core.view

import android.view.View

inline var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
