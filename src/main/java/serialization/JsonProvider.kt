package serialization

import app.remote.json
import kotlinx.serialization.json.Json

/**
 * Hands out the JSON configuration that server-driven layouts are decoded with.
 */
object JsonProvider {
    /**
     * Layouts decode with this shared configuration so they all use the same settings.
     */
    fun get(): Json = json
}
