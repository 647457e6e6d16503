package midenex.loading

import app.remote.modifier.RemoteModifier

/**
 * Abstraction for loading a [RemoteModifier] payload from any transport.
 */
interface MideNexUiLoader {
    /**
     * Returns null when no payload could be obtained or decoded.
     */
    suspend fun loadJson(): RemoteModifier?
}
