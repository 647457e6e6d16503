/*
 * Renders a Compose Spacer, with the passed modifier extended by mapModifier from the component
 * map.
 */
package app.remote.modifier

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Spacer(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    androidx.compose.foundation.layout.Spacer(
        modifier = modifier.mapModifier(componentMap)
    )
}
