/*
 * Derives two config URLs from a configured base: an English file as the fallback, and a file
 * named after the device's first locale language. If the configuration lookup throws, the base is
 * empty.
 */
package midenex.loading

import android.content.Context
import config.ConfigKeys
import config.Configuration
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Resolves remote configuration URLs with locale fallbacks.
 */
class LocalizedUrlResolver(
    private val configuration: Configuration,
) {
    fun resolveUrls(context: Context): Result {
        val baseUrl = runCatching { configuration[ConfigKeys.PH_PAYWALL_URL] }.getOrDefault("")
        val fallback = "$baseUrl/en.json"
        val localized = fallback.replace("/en.json", "/${getLanguageCode(context)}.json")
        return Result(
            localizedUrl = localized,
            fallbackUrl = fallback,
        )
    }

    data class Result(val localizedUrl: String, val fallbackUrl: String)

    fun getLanguageCode(context: Context): String {
        /**
         * Uses the first configured locale and falls back to the JVM default only when that entry
         * is null.
         */
        return context.resources.configuration.locales[0]?.language
            ?: Locale.getDefault().language
    }

    companion object Factory {
        /**
         * Returns an empty string when the URL does not parse.
         */
        fun extractHost(url: String): String =
            url.toHttpUrlOrNull()?.host.orEmpty()
    }
}
