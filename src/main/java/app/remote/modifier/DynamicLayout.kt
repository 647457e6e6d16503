package app.remote.modifier

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import ui.features.FeaturesTable
import variables.ContentHost
import variables.LocalVariables
import variables.resolveVariable

/**
 * Renders a single composable component based on its map definition.
 */
@Composable
fun DynamicComponent(
    map: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // Keys from LocalVariables win over the same keys in the component map, because the right-hand
    // map of a plus takes precedence.
    val mergedVariables = map + LocalVariables.current
    val typeRaw = runCatching { mergedVariables["type"] }
        .onFailure { println("Error: ${it.message} - type") }
        .getOrNull()
        ?: if (!mergedVariables.containsKey("type")) "" else null

    // A value written as "{key}" is a reference into the "variables" map
    val resolvedType = if (typeRaw is String && typeRaw.startsWith("{") && typeRaw.endsWith("}")) {
        // Strips only the outer braces, so "{theme.kind}" yields the key "theme.kind".
        val key = typeRaw.substring(1, typeRaw.lastIndex)
        val value = if (key.contains("#")) {
            // This cast is unchecked, unlike the branch below, so a missing "variables" entry is
            // not turned into an empty map here.
            resolveHashedVariable(mergedVariables["variables"] as Map<String, Any?>, key)
        } else {
            resolveVariable(mergedVariables["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        }
        // A reference that resolves to a non-string yields an empty type, which matches no branch
        // below and renders nothing.
        value as? String ?: ""
    } else {
        typeRaw as? String ?: ""
    }
    // The type may itself be a style reference, resolved against the merged map before dispatch.
    val type = resolveStyle(resolvedType, mergedVariables, false) as String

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

    ContentHost.Provide(mergedVars) {
        layoutWithVariablesContent(layoutWithVariables, modifier)
    }
}

@Composable
private fun layoutWithVariablesContent(
    layoutWithVariables: LayoutWithVariables,
    modifier: Modifier
) {
    val isDarkModeState = isDarkMode()
    // An explicitly provided dark-mode value wins; only when it is null does the system theme
    // decide.
    val useDark = isDarkModeState.current ?: isSystemInDarkTheme()

    CompositionLocalProvider(isDarkMode() provides useDark) {
        layoutWithVariablesBody(layoutWithVariables, modifier)
    }
}

@Composable
private fun layoutWithVariablesBody(
    layoutWithVariables: LayoutWithVariables,
    modifier: Modifier
) {
    // As in DynamicComponent, provided variables override same-named keys of the layout.
    DynamicComponent(layoutWithVariables.layoutVariables + LocalVariables.current, modifier)
}
