// Stand-in for androidx.core's HtmlCompat (not served on Maven Central): the platform Html parser.
package androidx.core.text

import android.text.Html
import android.text.Spanned

object HtmlCompat {
    fun fromHtml(source: String, flags: Int): Spanned = Html.fromHtml(source, flags)
}
