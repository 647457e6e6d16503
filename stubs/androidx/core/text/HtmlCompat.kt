// Stand-in for androidx.core's HtmlCompat (not served on Maven Central): the platform Html parser.
package androidx.core.text

import android.text.Html
import android.text.Spanned

object HtmlCompat {
    const val FROM_HTML_MODE_LEGACY = 0

    fun fromHtml(source: String, flags: Int): Spanned = Html.fromHtml(source, flags)
}
