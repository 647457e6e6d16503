// Stand-in for androidx.core's ContextCompat (not served on Maven Central): the platform's themed
// color lookup.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun getColor(context: Context, id: Int): Int = context.getColor(id)
}
