/*
 * Renders a Compose Column from a loosely typed component map. The "children",
 * "verticalArrangement" and "horizontalAlignment" entries each go through the same steps: a
 * guarded lookup, a default when the key is absent, resolution of a braced expression against the
 * map's "variables" entry, then resolveValue. The arrangement and alignment names are then turned
 * into Compose values. The modifier is built by mapModifier and then by applyScrollModifiers with
 * two remembered scroll states, and each child map is rendered by DynamicComponent under a
 * CompositionLocalProvider that exposes this column's scope.
 */
package app.remote.modifier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.remote.getVariableValue
import app.remote.resolveExpression
import app.remote.resolveValue

@Composable
fun Column(componentMap: Map<String, Any?>,modifier: Modifier = Modifier) {
    // A failed lookup is printed and treated as null. An absent key defaults to an empty list, but
    // a key present with a null value passes null on, and the later cast turns that null into an
    // empty list as well.
    val children = componentMap.let { map ->
        val result = runCatching { map["children"] }
        result.exceptionOrNull()?.let { error ->
            println("Error: ${error.message} - children")
        }
        val value = result.getOrNull()
        val finalValue = if (result.isFailure) null else value
        when {
            finalValue != null -> finalValue
            else -> if (map.containsKey("children")) finalValue else emptyList<Map<String, Any>>()
        }
    }.let { value: Any? ->
        val resolved = value.let {
            when {
                // Only a string that both starts with "{" and ends with "}" counts as an
                // expression. For example, "{items}" becomes expr "items" and is looked up with
                // getVariableValue.
                it is String && it.startsWith("{") && it.endsWith("}") -> {
                    val expr = it.substring(1, it.length - 1)
                    val value = when {
                        // A "#" in the braced expression selects resolveExpression, which
                        // gets the "variables" entry with a hard cast, so a missing or non-map
                        // "variables" throws here; the other path substitutes an empty map
                        // instead.
                        expr.contains("#") -> resolveExpression(componentMap["variables"] as Map<String, Any>,expr)
                        else -> getVariableValue((componentMap["variables"] as? Map<String, Any>) ?: emptyMap(),expr)
                    }
                    // The safe cast checks only that the value is a List, because generic element
                    // types are erased. Any other result, including null, yields an empty list, so
                    // nothing is rendered.
                    value as? List<Map<String, Any>> ?: emptyList<Map<String, Any>>()
                }
                else -> it as? List<Map<String, Any>> ?: emptyList<Map<String, Any>>()
            }
        }
        // The flag is always false here because "children" does not start with "gradient", so
        // resolveValue is asked for no gradient handling.
        resolveValue(
            resolved,
            componentMap,
            "children".startsWith("gradient")
        )
    }
    // The lookup and resolution follow the same steps as for children, with "Top" as the default.
    // A non-string value or a non-string expression result also becomes "Top".
    val verticalArrangementName = componentMap.let { map ->
        val result = runCatching { map["verticalArrangement"] }
        result.exceptionOrNull()?.let { error ->
            println("Error: ${error.message} - verticalArrangement")
        }
        val value = result.getOrNull()
        val finalValue = if (result.isFailure) null else value
        when {
            finalValue != null -> finalValue
            else -> if (map.containsKey("verticalArrangement")) finalValue else "Top"
        }
    }.let { value: Any? ->
        val resolved = value.let {
            when {
                it is String && it.startsWith("{") && it.endsWith("}") -> {
                    val expr = it.substring(1, it.length - 1)
                    val value = when {
                        expr.contains("#") -> resolveExpression(componentMap["variables"] as Map<String, Any>,expr)
                        else -> getVariableValue((componentMap["variables"] as? Map<String, Any>) ?: emptyMap(),expr)
                    }
                    value as? String ?: "Top"
                }
                else -> it as? String ?: "Top"
            }
        }
        resolveValue(
            resolved,
            componentMap,
            "verticalArrangement".startsWith("gradient")
        )
    }
    // The lookup and resolution follow the same steps as for children, with "Start" as the default
    // for absent, non-string or unresolvable values.
    val horizontalAlignmentName = componentMap.let { map ->
        val result = runCatching { map["horizontalAlignment"] }
        result.exceptionOrNull()?.let { error ->
            println("Error: ${error.message} - horizontalAlignment")
        }
        val value = result.getOrNull()
        val finalValue = if (result.isFailure) null else value
        when {
            finalValue != null -> finalValue
            else -> if (map.containsKey("horizontalAlignment")) finalValue else "Start"
        }
    }.let { value: Any? ->
        val resolved = value.let {
            when {
                it is String && it.startsWith("{") && it.endsWith("}") -> {
                    val expr = it.substring(1, it.length - 1)
                    val value = when {
                        expr.contains("#") -> resolveExpression(componentMap["variables"] as Map<String, Any>,expr)
                        else -> getVariableValue((componentMap["variables"] as? Map<String, Any>) ?: emptyMap(),expr)
                    }
                    value as? String ?: "Start"
                }
                else -> it as? String ?: "Start"
            }
        }
        resolveValue(
            resolved,
            componentMap,
            "horizontalAlignment".startsWith("gradient")
        )
    }
    // Matching is exact and case-sensitive. Any unlisted name, such as "top", falls back to
    // Arrangement.Top.
    val verticalArrangement = when(verticalArrangementName) {
        "SpaceAround" -> Arrangement.SpaceAround
        "SpaceBetween" -> Arrangement.SpaceBetween
        "SpaceEvenly" -> Arrangement.SpaceEvenly
        "Top" -> Arrangement.Top
        "Bottom" -> Arrangement.Bottom
        "Center" -> Arrangement.Center
        else ->  Arrangement.Top
    }
    // Only three names are recognised here. For example, "Center" is accepted for the arrangement
    // but not here, so it resolves to Alignment.Start.
    val horizontalAlignment = when(horizontalAlignmentName) {
        "CenterHorizontally" -> Alignment.CenterHorizontally
        "End" -> Alignment.End
        "Start" -> Alignment.Start
        else ->  Alignment.Start
    }
    // Two separate scroll states are kept so the horizontal and vertical scroll modifiers each
    // track their own position across recompositions.
    val horizontalScrollState = rememberScrollState()
    val verticalScrollState = rememberScrollState()
    // The scroll modifiers are added onto the result of mapModifier. The lambdas hand over the
    // remembered states, so the scroll positions persist across recompositions.
    val mappedModifier = modifier.mapModifier(componentMap)
    val finalModifier = mappedModifier.applyScrollModifiers(
        componentMap,
        { horizontalScrollState },
        { verticalScrollState }
    )
    // The named arguments and the trailing lambda select the foundation Column overload, not this
    // function of the same name.
    Column(modifier = finalModifier,verticalArrangement = verticalArrangement,horizontalAlignment = horizontalAlignment) {
        // Children read this column's scope from the composition local
        CompositionLocalProvider(LocalParentScope provides this) {
            // Each child map is rendered by DynamicComponent inside the provided column scope.
            children.forEach { child ->
                DynamicComponent(child)
            }
        }
    }
}
