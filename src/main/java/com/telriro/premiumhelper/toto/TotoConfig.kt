package com.telriro.premiumhelper.toto

import app.logging.EventLogger
import com.telriro.premiumhelper.PreferencesStore
import config.ConfigKeys
import config.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import util.CappingState
import util.PHResult

/** A JSON object of key to value, every value as its text. */
private fun parseValues(text: String): Map<String, String> =
    JSONObject(text).let { json -> json.keys().asSequence().associateWith { json.get(it).toString() } }

/** Fetches the remote ("toto") configuration, a JSON object of key to value, and applies it. */
class TotoFeature(
    private val configuration: Configuration,
    private val eventLogger: EventLogger,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Runs on the IO dispatcher because execute() blocks. Any failure (an HTTP error, an empty
     * body or invalid JSON) becomes a Failure and leaves remoteValues as it was.
     */
    suspend fun getConfig(): PHResult<Map<String, String>> = withContext(Dispatchers.IO) {
        val url = configuration[ConfigKeys.PH_TOTO_URL]
        try {
            // use() closes the response even when the status check throws.
            val body = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                response.body!!.string()
            }
            val values = parseValues(body)
            // The whole map is replaced, and only once the body has parsed.
            configuration.remoteValues = values
            eventLogger.logResult("Toto config", "$url: ${values.size} values", isSuccess = true)
            PHResult.Success(values)
        } catch (e: Exception) {
            eventLogger.logResult("Toto config", "$url: ${e.message}", isSuccess = false)
            PHResult.Failure(e)
        }
    }
}

/**
 * Keeps the last fetched remote configuration across starts and allows a new fetch only once the
 * capping interval has passed since the last successful one.
 */
class TotoConfigLoader(private val configuration: Configuration, private val preferences: PreferencesStore) {

    /**
     * Restores the last stored values as soon as the loader is built, so keys read before any
     * fetch already see them.
     */
    init {
        preferences.getString(STORED_CONFIG)?.let { configuration.remoteValues = parseValues(it) }
    }

    suspend fun runWithCapping(onFetch: suspend () -> Unit, onCapped: () -> Unit) {
        // Hours become seconds, e.g. 24 hours gives 86400. With no stored timestamp the start time
        // is 0.
        val capping = CappingState.create(
            { configuration[ConfigKeys.PH_TOTO_CAPPING_HOURS] * 3600 },
            preferences.getLong("toto_get_config_timestamp", 0L)
        )
        if (capping.isPassed()) onFetch() else onCapped()
    }

    /** Stores the values just fetched, so capped starts use them too. */
    fun update() {
        // Stores whatever remoteValues holds at the time of the call, so call it after a
        // successful fetch.
        preferences.putString(STORED_CONFIG, JSONObject(configuration.remoteValues).toString())
    }

    private companion object {
        const val STORED_CONFIG = "toto_config"
    }
}
