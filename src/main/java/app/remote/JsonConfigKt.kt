/*
 * Builds the shared Json instance and registers AnySerializer for contextual Any values.
 */
package app.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

val json: Json = Json {
  ignoreUnknownKeys = true
  isLenient = true

  serializersModule = SerializersModule {
    contextual(Any::class, AnySerializer)
  }
}
