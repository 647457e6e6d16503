package app.remote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

object LayoutVariables {

  var variables: Map<String, Any?> = emptyMap()

  // Provides the given variables to the content under the "variables" key.
  @Composable
  fun setVariables(newVariables: Map<String, Any?>, content: @Composable () -> Unit) {
    // Replaces any outer value, so content sees only newVariables under the "variables" key.
    CompositionLocalProvider(
      variableStates provides mapOf("variables" to newVariables),
      content = content,
    )
  }

}
