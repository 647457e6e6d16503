package app.remote.modifier

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import variables.VariableResolver

/**
 * Matching is exact and case-sensitive. Any other spelling, including "italic", gives null.
 */
fun parseFontStyle(fontStyle: String): FontStyle? {
    return when (fontStyle) {
        "Normal" -> FontStyle.Normal
        "Italic" -> FontStyle.Italic
        else -> null
    }
}

/**
 * Both the constant name ("W700") and the bare number ("700") are accepted. Named weights map to
 * their equivalent numeric constants, so "Bold" and "700" give the same weight. Null or unknown
 * input gives null.
 */
fun parseFontWeight(fontWeight: String?): FontWeight? {
    return when (fontWeight) {
        "W100", "100" -> FontWeight.W100
        "Thin" -> FontWeight.Thin
        "W200", "200" -> FontWeight.W200
        "ExtraLight" -> FontWeight.ExtraLight
        "W300", "300" -> FontWeight.W300
        "Light" -> FontWeight.Light
        "W400", "400" -> FontWeight.W400
        "Normal" -> FontWeight.Normal
        "W500", "500" -> FontWeight.W500
        "Medium" -> FontWeight.Medium
        "W600", "600" -> FontWeight.W600
        "SemiBold" -> FontWeight.SemiBold
        "W700", "700" -> FontWeight.W700
        "Bold" -> FontWeight.Bold
        "W800", "800" -> FontWeight.W800
        "ExtraBold" -> FontWeight.ExtraBold
        "W900", "900" -> FontWeight.W900
        "Black" -> FontWeight.Black
        else -> null
    }
}

fun buildTemplatedText(
    content: String,
    items: List<Map<String, Any?>>,
    isDarkTheme: Boolean,
): AnnotatedString {
    // Matches "@N{text}": N is one or more digits naming a 1-based entry in items, and the display
    // text is everything up to the first closing brace, so it cannot itself contain "}". "@{x}" or
    // "@2{}" does not match and stays as literal text.
    val placeholderRegex = Regex("@(\\d+)\\{([^}]+)\\}")
    val placeholderMatches = placeholderRegex.findAll(content).toList()

    // Text outside placeholders is copied verbatim, and each placeholder is replaced by its
    // display text, optionally styled or linked. Matches are taken in order and never overlap, so
    // lastProcessedIndex only grows.
    return buildAnnotatedString {
        var lastProcessedIndex = 0

        placeholderMatches.forEach { placeholderMatch ->
            // Append text before placeholder
            val precedingText = content.substring(lastProcessedIndex, placeholderMatch.range.first)
            append(precedingText)

            // Extract placeholder components
            val referenceIndexText = placeholderMatch.groupValues[1]
            val displayText = placeholderMatch.groupValues[2]

            // Parse the 1-based reference index, -1 when it is invalid
            val itemIndex = referenceIndexText
                .toIntOrNull()
                ?.takeIf { it >= 1 }
                ?.minus(1)
                ?: -1

            // Process valid placeholder items
            if (itemIndex in items.indices) {
                val currentItem = items[itemIndex]

                // Reading a map key does not normally throw. The runCatching only logs and
                // converts any failure into null, so the item is then treated like one without a
                // url.
                val parsedUrl = runCatching { currentItem["url"] }
                    .onFailure { throwable ->
                        println("Error: ${throwable.message} - url")
                    }
                    .getOrNull()

                // A url string wrapped in braces, such as "{name}", is a variable reference and is
                // looked up. Any other value passes through unchanged, and only a map result is
                // kept. A plain url string therefore yields null here, and the link branch is
                // skipped.
                val resolvedUrl = (when {
                    // Handle variable reference
                    parsedUrl is String && parsedUrl.startsWith("{") && parsedUrl.endsWith("}") -> {
                        val placeholder = parsedUrl.substring(1, parsedUrl.length - 1)
                        if (placeholder.contains("#")) {
                            // This is a hard cast, unlike the "as?" in the else branch. A
                            // reference containing "#" on an item with no "variables" map throws
                            // and aborts the whole build. The same holds for the other "#" lookups
                            // below.
                            resolveKeyType(currentItem["variables"] as Map<String, Any?>, placeholder)
                        } else {
                            val vars = currentItem["variables"] as? Map<String, Any?> ?: emptyMap()
                            VariableResolver.getValueType(
                                vars,
                                placeholder
                            )
                        }
                    }
                    // Use the raw value if no variable reference found
                    else -> parsedUrl
                } as? Map<String, Any?>)
                    ?.let { resolveValue(it, currentItem, "url".startsWith("gradient")) } as Map<String, Any?>?

                // Process text content placeholders
                val parsedText = runCatching { currentItem["text"] }
                    .onFailure { throwable ->
                        println("Error: ${throwable.message} - text")
                    }
                    .getOrNull()

                val resolvedText = (when {
                    // Handle variable reference in text
                    parsedText is String && parsedText.startsWith("{") && parsedText.endsWith("}") -> {
                        val placeholder = parsedText.substring(1, parsedText.length - 1)
                        if (placeholder.contains("#")) {
                            resolveKeyType(currentItem["variables"] as Map<String, Any?>, placeholder)
                        } else {
                            val vars = currentItem["variables"] as? Map<String, Any?> ?: emptyMap()
                            VariableResolver.getValueType(
                                vars,
                                placeholder
                            )
                        }
                    }
                    // Use the raw value if no variable reference found
                    else -> parsedText
                } as? Map<String, Any?>)
                    ?.let { resolveValue(it, currentItem, "text".startsWith("gradient")) } as Map<String, Any?>?

                when {
                    // Link with value and style
                    resolvedUrl != null -> {
                        var resolvedValue = runCatching { resolvedUrl["value"] }
                            .onFailure { throwable ->
                                println("Error: ${throwable.message} - value")
                            }
                            .getOrNull()

                        // The link value goes through the same brace-reference lookup, this time
                        // against the url map's own "variables" rather than the item's. Only a
                        // String result survives the cast.
                        resolvedValue = when {
                            // Handle variable reference in value
                            resolvedValue is String && resolvedValue.startsWith("{") && resolvedValue.endsWith("}") -> {
                                val placeholder = resolvedValue.substring(1, resolvedValue.length - 1)
                                if (placeholder.contains("#")) {
                                    resolveKeyType(resolvedUrl["variables"] as Map<String, Any?>, placeholder)
                                } else {
                                    val varsEvent = (resolvedUrl["variables"] as? Map<String, Any?> ?: emptyMap())
                                    VariableResolver.getValueType(
                                        varsEvent,
                                        placeholder
                                    )
                                }
                            }
                            // Use the raw value if no variable reference found
                            else -> resolvedValue
                        } as? String

                        val linkUrl = resolvedValue?.let {
                            resolveValue(it, resolvedUrl, "value".startsWith("gradient"))
                        } as String?

                        var resolvedStyle = runCatching { resolvedUrl["style"] }
                            .onFailure { throwable ->
                                println("Error: ${throwable.message} - style")
                            }
                            .getOrNull()

                        resolvedStyle = when {
                            // Handle variable reference in style
                            resolvedStyle is String && resolvedStyle.startsWith("{") && resolvedStyle.endsWith("}") -> {
                                val placeholder = resolvedStyle.substring(1, resolvedStyle.length - 1)
                                if (placeholder.contains("#")) {
                                    resolveKeyType(resolvedUrl["variables"] as Map<String, Any?>, placeholder)
                                } else {
                                    val vars = resolvedUrl["variables"] as? Map<String, Any?> ?: emptyMap()
                                    VariableResolver.getValueType(
                                        vars,
                                        placeholder
                                    )
                                }
                            }
                            // Use the raw style if no variable reference found
                            else -> resolvedStyle
                        } as? Map<String, Any?>

                        val applyStyle1 = buildTextStyle(
                            resolvedStyle?.let {
                                resolveValue(it, resolvedUrl, "style".startsWith("gradient"))
                            } as Map<String, Any?>?,
                            isDarkTheme
                        )

                        // With no resolvable value, the link target is the empty string rather
                        // than no link. Without a style, it falls back to an empty SpanStyle.
                        withLink(
                            LinkAnnotation.Url(
                                linkUrl ?: "",
                                TextLinkStyles(style = applyStyle1 ?: SpanStyle())
                            )
                        ) {
                            append(displayText)
                        }
                    }

                    // Styled text without a link
                    resolvedText != null -> {
                        var applyStyle2 =
                            runCatching { resolvedText["style"] }
                                .onFailure { throwable ->
                                    println("Error: ${throwable.message} - style")
                                }
                                .getOrNull()

                        applyStyle2 = when {
                            // Handle variable reference in style
                            applyStyle2 is String && applyStyle2.startsWith("{") && applyStyle2.endsWith("}") -> {
                                val substring = applyStyle2.substring(1, applyStyle2.length - 1)
                                if (substring.contains("#")) {
                                    resolveKeyType(resolvedText["variables"] as Map<String, Any?>, substring)
                                } else {
                                    val vars = resolvedText["variables"] as? Map<String, Any?> ?: emptyMap()
                                    VariableResolver.getValueType(
                                        vars, substring
                                    )
                                }
                            }
                            // Use the raw style if no variable reference found
                            else -> applyStyle2
                        } as? Map<String, Any?>

                        val applyStyle3 = applyStyle2?.let {
                            // Resolve style variables if present
                            resolveValue(it, resolvedText, "style".startsWith("gradient"))
                        } as Map<String, Any?>?

                        val applyStyle4 = buildTextStyle(applyStyle3, isDarkTheme)

                        // buildTextStyle may return null. In that case the display text is
                        // appended unstyled, so the placeholder never disappears from the output.
                        if (applyStyle4 != null) {
                            withStyle(applyStyle4) {
                                append(displayText)
                            }
                        } else {
                            append(displayText)
                        }
                    }
                }
            } else {
                // For invalid placeholders, append the display text
                append(displayText)
            }

            // The match range is inclusive, so last + 1 is the first character after the closing
            // brace. For "Hi @1{there}!", the match spans 3..11 and copying resumes at 12 with
            // "!".
            lastProcessedIndex = placeholderMatch.range.last + 1
        }

        // Append any remaining text after last placeholder
        if (lastProcessedIndex < content.length) {
            append(content.substring(lastProcessedIndex))
        }
    }
}

/**
 * The names are case-sensitive. Start/End follow layout direction, while Left/Right do not.
 * Unknown or null input gives null.
 */
fun parseTextAlign(textAlign: String?): TextAlign? {
    return when (textAlign) {
        "Start" -> TextAlign.Start
        "Center" -> TextAlign.Center
        "End" -> TextAlign.End
        "Justify" -> TextAlign.Justify
        "Left" -> TextAlign.Left
        "Right" -> TextAlign.Right
        else -> null
    }
}

/**
 * Only single decorations are recognised, so a combined underline plus line-through cannot be
 * expressed. Unknown input gives null.
 */
fun parseTextDecoration(textDecoration: String?): TextDecoration? {
    return when (textDecoration) {
        "None" -> TextDecoration.None
        "Underline" -> TextDecoration.Underline
        "LineThrough" -> TextDecoration.LineThrough
        else -> null
    }
}
