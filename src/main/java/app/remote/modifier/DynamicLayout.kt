package app.remote.modifier

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import app.remote.LayoutVariables
import app.remote.getVariableValue
import app.remote.resolveExpression
import app.remote.resolveValue
import app.remote.variableStates
import layouts.LayoutWithVariables
import ui.features.FeaturesTable

// Dark mode for the rendered layout; null leaves it to the system theme.
val LocalDarkMode: ProvidableCompositionLocal<Boolean?> = compositionLocalOf { null }

// Receives the events that the layout's buttons raise.
val LocalOnEvent: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }

@Composable
fun isDarkTheme(): Boolean = LocalDarkMode.current ?: isSystemInDarkTheme()

/**
 * Renders a single composable component based on its map definition.
 */
@Composable
fun DynamicComponent(
    map: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // Keys from variableStates win over the same keys in the component map, because the right-hand
    // map of a plus takes precedence.
    val mergedVariables = map + variableStates.current
    val typeRaw = runCatching { mergedVariables["type"] }
        .onFailure { println("Error: ${it.message} - type") }
        .getOrNull()
        ?: if (!mergedVariables.containsKey("type")) "" else null

    // A value written as "{key}" is a reference into the "variables" map
    val resolvedType = if (typeRaw is String && typeRaw.startsWith("{") && typeRaw.endsWith("}")) {
        // Strips only the outer braces, so "{theme.kind}" yields the key "theme.kind".
        val key = typeRaw.substring(1, typeRaw.lastIndex)
        val value = resolveReference(mergedVariables, key)
        // A reference that resolves to a non-string yields an empty type, which matches no branch
        // below and renders nothing.
        value as? String ?: ""
    } else {
        typeRaw as? String ?: ""
    }
    // The type goes through the same value post-processing as every other value before dispatch.
    val type = resolveValue(resolvedType, mergedVariables, false)

    // An unknown or empty type falls through without rendering or reporting anything.
    when (type) {
        "Row" -> Row(mergedVariables, modifier)
        "FeaturesTable" -> FeaturesTable(mergedVariables, modifier)
        "Image" -> Image(mergedVariables, modifier)
        "Text" -> Text(mergedVariables, modifier)
        "Column" -> Column(mergedVariables, modifier)
        "Spacer" -> Spacer(mergedVariables, modifier)
        "Button" -> Button(mergedVariables, modifier)
        "HorizontalPager" -> HorizontalPager(mergedVariables, modifier)
        "Box" -> Box(mergedVariables, modifier)
        "GradientBox" -> renderGradientBox(mergedVariables, modifier)
    }
}


@Composable
fun DynamicLayoutWithVariables(
    layoutWithVariables: LayoutWithVariables,
    globalVariables: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onEvent: (String) -> Unit = {}
) {
    // Later maps override earlier ones: global variables beat layout variables, which beat
    // defaults.
    val mergedVars = layoutWithVariables.defaults + layoutWithVariables.variables + globalVariables

    LayoutVariables.setVariables(mergedVars) {
        CompositionLocalProvider(LocalOnEvent provides onEvent) {
            layoutWithVariablesContent(layoutWithVariables, modifier)
        }
    }
}

@Composable
private fun layoutWithVariablesContent(
    layoutWithVariables: LayoutWithVariables,
    modifier: Modifier
) {
    // An explicitly provided dark-mode value wins; only when it is null does the system theme
    // decide.
    val useDark = LocalDarkMode.current ?: isSystemInDarkTheme()

    CompositionLocalProvider(LocalDarkMode provides useDark) {
        layoutWithVariablesBody(layoutWithVariables, modifier)
    }
}

@Composable
private fun layoutWithVariablesBody(
    layoutWithVariables: LayoutWithVariables,
    modifier: Modifier
) {
    // As in DynamicComponent, provided variables override same-named keys of the layout.
    DynamicComponent(layoutWithVariables.layout + variableStates.current, modifier)
}

// Reads a property from a component map. A value written as "{name}" is looked up
// in the component's variables; numbers are converted to the requested numeric type.
inline fun <reified T : Any> mapComponentValue(componentMap: Map<String, Any?>, name: String, default: T? = null): T? {
    // A failed read or a missing key yields the default; a key present with a null value also ends
    // up at the default through convertValue below.
    val raw = runCatching { componentMap[name] }
        .onFailure { println("Error: ${it.message} - $name") }
        .getOrNull() ?: if (componentMap.containsKey(name)) null else default
    val value = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        // Strips the braces, so "{price}" is looked up as "price".
        convertValue<T>(resolveReference(componentMap, raw.substring(1, raw.lastIndex))) ?: default
    } else {
        convertValue<T>(raw) ?: default
    }
    // Keys starting with "gradient" are flagged to resolveValue.
    return value?.let { resolveValue(it, componentMap, name.startsWith("gradient")) } as T?
}

// Looks up a "{key}" reference in the map's "variables": keys containing "#" go through
// resolveExpression, all others through getVariableValue.
fun resolveReference(map: Map<String, Any?>, key: String): Any? = if (key.contains("#")) {
    // This cast is unchecked, unlike the branch below, so a missing "variables" entry is
    // not turned into an empty map here.
    resolveExpression(map["variables"] as Map<String, Any?>, key)
} else {
    getVariableValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
}

/**
 * Numbers are coerced to the requested type, so 12.7 read as Int becomes 12. A value of any other
 * mismatched type becomes null, and the caller falls back to the default.
 */
inline fun <reified T : Any> convertValue(value: Any?): T? = when (T::class) {
    Float::class -> if (value is Number) value.toFloat() as T else value as? T
    Double::class -> if (value is Number) value.toDouble() as T else value as? T
    Int::class -> if (value is Number) value.toInt() as T else value as? T
    Long::class -> if (value is Number) value.toLong() as T else value as? T
    else -> value as? T
}
