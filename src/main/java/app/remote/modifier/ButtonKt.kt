package app.remote.modifier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier

/**
 * Renders a button from a component map: its "children" inside it, and a click hands the
 * "onClick" event name to the layout's onEvent. Without "onClick" a click raises nothing.
 */
@Composable
fun Button(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    val children = mapComponentValue<List<Map<String, Any?>>>(componentMap, "children").orEmpty()
    val event = mapComponentValue<String>(componentMap, "onClick")
    // Read during composition; a click uses the handler that was current when the button was
    // composed.
    val onEvent = LocalOnEvent.current

    // A null event makes the click do nothing.
    androidx.compose.material3.Button(
        onClick = { event?.let(onEvent) },
        modifier = modifier.mapModifier(componentMap),
    ) {
        // The button's content scope is a RowScope, so a child's "weight" applies.
        CompositionLocalProvider(LocalParentScope provides this) {
            children.forEach { child ->
                DynamicComponent(child)
            }
        }
    }
}
