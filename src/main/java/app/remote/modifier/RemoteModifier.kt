package app.remote.modifier

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * The server-driven layout payload: default and layout variables, and the root component map.
 */
@Serializable
data class RemoteModifier(
    val defaults: Map<String, @Contextual Any> = emptyMap(),
    val variables: Map<String, @Contextual Any> = emptyMap(),
    val layout: Map<String, @Contextual Any> = emptyMap(),
)
