/*
 * Renders a Compose Row from a map that describes the component. The children,
 * horizontalArrangement and verticalAlignment entries may each be a literal value or a "{key}"
 * reference. A reference resolves against the "variables" map, through resolveExpression when the
 * key holds "#" and through getVariableValue otherwise. Each result then passes through
 * resolveValue, and the two layout names become Compose values, with Start and Top as fallbacks.
 * The modifier gets the mapped properties first and then the scroll modifiers, and each child map
 * is drawn by DynamicComponent.
 */
package app.remote.modifier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.remote.getVariableValue
import app.remote.resolveExpression
import app.remote.resolveValue

/**
 * An absent key and a key stored with a null value end up the same way: empty children, "Start"
 * and "Top".
 */
@Composable
fun Row(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // Read the key children value, logging lookup failures
    val rawChildren = runCatching { componentMap["children"] }
        .onFailure { println("Error: ${it.message} - children") }
        .getOrNull()
        ?: if (!componentMap.containsKey("children")) emptyList<Any?>() else null

    // Resolve a "{variable}" reference, otherwise take the value as a list
    val childrenValue = when {
        // Only a string wrapped in braces counts as a reference: "{items}" gives the key "items",
        // and "{}" gives an empty key.
        rawChildren is String && rawChildren.startsWith("{") && rawChildren.endsWith("}") ->
            rawChildren
                .substring(1, rawChildren.lastIndex)
                .let { key ->
                    if (key.contains("#")) {
                        // Keys containing "#" are treated as expressions rather than plain
                        // variable names; a result that is not a list falls back to an empty list.
                        resolveExpression(
                            componentMap["variables"] as Map<String, Any?>,
                            key
                        ) as? List<Any?> ?: emptyList<Any?>()
                    } else {
                        // A missing or non-map "variables" entry becomes an empty map, so the
                        // lookup runs with nothing to find and yields an empty list.
                        getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), key) as? List<Any?> ?: emptyList<Any?>()
                    }
                }

        else -> rawChildren as? List<Any?> ?: emptyList<Any?>()
    }

    // Resolve the children against the component map
    val children = resolveValue(
        childrenValue,
        componentMap,
        "children".startsWith("gradient")
    ) as List<Map<String, Any>>


    // Read horizontalArrangement, following a "{variable}" reference
    val rawHorizontalArrangement = runCatching { componentMap["horizontalArrangement"] }
        .onFailure { println("Error: ${it.message} - horizontalArrangement") }
        .getOrNull()
        ?: if (!componentMap.containsKey("horizontalArrangement")) "Start" else null

    // Follows the same order as the children lookup, but any non-string result falls back to
    // "Start".
    val horizontalArrangementValue = when {
        rawHorizontalArrangement is String && rawHorizontalArrangement.startsWith("{") && rawHorizontalArrangement.endsWith("}") ->
            rawHorizontalArrangement.let {
                // For "{align}", substring(1, lastIndex) drops both braces and leaves "align".
                val key = it.substring(1, it.lastIndex)
                if (key.contains("#")) {
                    resolveExpression(
                        componentMap["variables"] as Map<String, Any?>,
                        key
                    ) as? String ?: "Start"
                } else {
                    getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), key) as? String ?: "Start"
                }
            }

        else -> rawHorizontalArrangement as? String ?: "Start"
    }

    // Resolve the horizontalArrangement value against the component map
    val horizontalArrangementName = resolveValue(
        horizontalArrangementValue,
        componentMap, "horizontalArrangement".startsWith("gradient")
    )

    // Read verticalAlignment, following a "{variable}" reference
    val rawVerticalAlignment = runCatching { componentMap["verticalAlignment"] }
        .onFailure { println("Error: ${it.message} - verticalAlignment") }
        .getOrNull()
        ?: if (!componentMap.containsKey("verticalAlignment")) "Top" else null

    // Mirrors the arrangement lookup, with "Top" as the fallback at every step.
    val verticalAlignmentValue = when {
        rawVerticalAlignment is String && rawVerticalAlignment.startsWith("{") && rawVerticalAlignment.endsWith("}") ->
            rawVerticalAlignment.let {
                val key = it.substring(1, it.lastIndex)
                if (key.contains("#")) {
                    resolveExpression(
                        componentMap["variables"] as Map<String, Any?>,
                        key
                    ) as? String ?: "Top"
                } else {
                    getVariableValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), key) as? String ?: "Top"
                }
            }

        else -> rawVerticalAlignment as? String ?: "Top"
    }

    // Resolve the verticalAlignment value against the component map
    val verticalAlignmentName = resolveValue(
        verticalAlignmentValue,
        componentMap, "verticalAlignment".startsWith("gradient")
    )

    // Convert them to their respective Compose values
    val horizontalArrangement = when (horizontalArrangementName) {
        "Start" -> Arrangement.Start
        "End" -> Arrangement.End
        "Center" -> Arrangement.Center
        "SpaceBetween" -> Arrangement.SpaceBetween
        "SpaceAround" -> Arrangement.SpaceAround
        "SpaceEvenly" -> Arrangement.SpaceEvenly
        else -> Arrangement.Start
    }
    // The resolved value may be any type; anything other than the three listed strings, including
    // non-strings, falls through to Alignment.Top.
    val verticalAlignment = when (verticalAlignmentName) {
        "Top" -> Alignment.Top
        "Bottom" -> Alignment.Bottom
        "CenterVertically" -> Alignment.CenterVertically
        else -> Alignment.Top
    }

    // Scroll states handed to the scroll modifiers
    val scrollXState = rememberScrollState()
    // Both states are remembered on every composition, even when no scrolling is configured, so
    // their positions persist across recompositions.
    val scrollYState = rememberScrollState()

    // Scroll modifiers come later in the chain than the mapped properties; the states are passed
    // as lambdas rather than as values.
    val finalModifier = modifier.mapModifier(componentMap).applyScrollModifiers(componentMap, { scrollXState }, { scrollYState })

    Row(
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment,
        modifier = finalModifier
    ) {
        // Expose this row's scope to the rendered children
        CompositionLocalProvider(LocalParentScope provides this) {
            // Children render in list order, each one inside the provided row scope.
            children.forEach { childMap ->
                DynamicComponent(childMap)
            }
        }
    }
}
