/*
 * Converts a TtsSpanSource into an Android TtsSpan; a verbatim source becomes a verbatim span
 * built from its text.
 */
package text.span

import android.text.style.TtsSpan
import text.model.TtsSpanSource
import text.model.VerbatimTtsSpanSource

internal fun TtsSpanSource.toTtsSpan(): TtsSpan {
    return when (this) {
        is VerbatimTtsSpanSource -> this.toVerbatimTtsSpan()
    }
}

internal fun VerbatimTtsSpanSource.toVerbatimTtsSpan(): TtsSpan {
    return TtsSpan.VerbatimBuilder(this.verbatim).build()
}
