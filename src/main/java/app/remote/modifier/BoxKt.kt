package app.remote.modifier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Renders a box from a component map: its "children" stacked, placed by "contentAlignment" (an
 * Alignment name such as "Center" or "BottomEnd"; missing or unknown names give "TopStart").
 */
@Composable
fun Box(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    // Without "children" the box renders empty.
    val children = mapComponentValue<List<Map<String, Any?>>>(componentMap, "children").orEmpty()
    // Names match case-sensitively, so "center" falls back to TopStart.
    val contentAlignment = when (mapComponentValue<String>(componentMap, "contentAlignment")) {
        "TopCenter" -> Alignment.TopCenter
        "TopEnd" -> Alignment.TopEnd
        "CenterStart" -> Alignment.CenterStart
        "Center" -> Alignment.Center
        "CenterEnd" -> Alignment.CenterEnd
        "BottomStart" -> Alignment.BottomStart
        "BottomCenter" -> Alignment.BottomCenter
        "BottomEnd" -> Alignment.BottomEnd
        else -> Alignment.TopStart
    }

    androidx.compose.foundation.layout.Box(
        modifier = modifier.mapModifier(componentMap),
        contentAlignment = contentAlignment,
    ) {
        // A BoxScope is neither a RowScope nor a ColumnScope, so a child's "weight" is ignored
        // here.
        CompositionLocalProvider(LocalParentScope provides this) {
            children.forEach { child ->
                DynamicComponent(child)
            }
        }
    }
}
