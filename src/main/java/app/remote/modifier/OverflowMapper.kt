/*
 * Turns a text-overflow name from a component map into a Compose TextOverflow by matching it
 * against the strings that the TextOverflow constants' own toString produces.
 */
package app.remote.modifier

import androidx.compose.ui.text.style.TextOverflow

object OverflowMapper {
    // Map Overflow styles
    private val overflowStyles = mapOf(
        TextOverflow.Clip.toString() to TextOverflow.Clip,
        TextOverflow.Ellipsis.toString() to TextOverflow.Ellipsis,
        TextOverflow.Visible.toString() to TextOverflow.Visible,
        TextOverflow.StartEllipsis.toString() to TextOverflow.StartEllipsis,
        TextOverflow.MiddleEllipsis.toString() to TextOverflow.MiddleEllipsis
    )

    fun parseOverflow(overflow: Map<String, Any?>): TextOverflow {
        // A missing or null entry becomes the string "null", which matches no key, so the result
        // falls back to Clip.
        return lookupOverflow(overflow["overflow"].toString())
    }

    fun lookupOverflow(name: String?, defaultValue: TextOverflow = TextOverflow.Clip): TextOverflow {
        return overflowStyles[name] ?: defaultValue
    }
}
