package app.remote

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val variableStates: ProvidableCompositionLocal<Map<String, Map<String, Any?>>> =
  compositionLocalOf { emptyMap() }

// Returns the "value" entry of the variable's map, or the map itself when it has none.
fun getVariableValue(m: Map<String, Any?>, key: String): Any? {
  // A missing or non-map entry gives null. An entry whose "value" is null also gives null.
  return (m[key] as? Map<*, *>)?.run {
    if (contains("value")) {
      this["value"]
    } else {
      this
    }
  }
}

// Stores the value wrapped in a map under the "value" key.
fun MutableMap<String, Any?>.putVariable(pair: Pair<String, Any?>) {
  val (key, value) = pair
  // Wrapped so getVariableValue returns the value itself, even when it is null.
  this[key] = buildMap { put("value", value) }
}

// A "#" expression walks nested variables, e.g. "params#name" reads the "name" entry of the
// "params" variable.
fun resolveExpression(m: Map<String, Any?>, expr: String): Any? =
  expr.split("#").fold<String, Any?>(m) { acc, key ->
    (acc as? Map<String, Any?>)?.let { getVariableValue(it, key) }
  }

// Post-processes a value read from a component map. No component reads a gradient key through
// here, so values are handed back unchanged.
fun <T> resolveValue(value: T, componentMap: Map<String, Any?>, isGradient: Boolean): T = value
