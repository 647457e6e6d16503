/*
 * Fetches a server-driven UI payload, decodes it into a RemoteModifier and reports timing or
 * failure to analytics. loadJson runs on the injected dispatcher and times loadWithFallback, which
 * tries the primary URL and then the fallback. Each attempt uses loadJsonFromUrl, which reads only
 * the HTTP cache or makes a cancellable network call. Any failure other than cancellation is
 * tracked and gives null.
 */
package midenex.loading

import app.remote.modifier.RemoteModifier
import com.telriro.premiumhelper.AnalyticsTracker
import logging.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.measureTimedValue

/**
 * Orchestrates fetching and decoding of server-driven UI payloads
 * from the network and reports load results through [AnalyticsTracker].
 */
class NetworkMideNexUiLoader(
    private val okHttpClient: OkHttpClient,
    private val dispatcher: CoroutineDispatcher,
    private val json: Json,
    private val analytics: AnalyticsTracker,
    private val params: LoaderParams,
) : MideNexUiLoader {

    override suspend fun loadJson(): RemoteModifier? = withContext(dispatcher) {
        try {
            // When the primary fails, the elapsed time covers both attempts, but it never includes
            // decoding.
            val (result, elapsed) = measureTimedValue {
                loadWithFallback(params.url, params.fallbackUrl)
            }

            val remote = json.decodeFromString<RemoteModifier>(result.jsonString)

            // The language comes from the URL actually used, while the host always comes from the
            // primary URL.
            analytics.trackLoad(
                parseLanguage(result.usedUrl),
                elapsed.inWholeMilliseconds,
                LocalizedUrlResolver.extractHost(params.url),
                result.isFallback,
            )

            return@withContext remote
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            analytics.trackError(e)
            return@withContext null
        }
    }

    private fun parseLanguage(url: String) = try {
        url.substringAfterLast('/').substringBefore('.')
    } catch (_: Exception) {
        "en"
    }

    private suspend fun loadJsonFromUrl(url: String): String {
        // Read on every attempt, so the primary and fallback requests may run in different modes.
        val cachedOnly = params.cachedOnly()
        val request = Request.Builder()
            .url(url)
            .cacheControl(
                if (cachedOnly) CacheControl.FORCE_CACHE
                else CacheControl.Builder()
                    .maxStale(1, TimeUnit.DAYS)
                    .build()
            )
            .build()

        if (cachedOnly) {
            // A cache-only call does no network I/O, and execute blocks a thread of the dispatcher
            // that loadJson switched to.
            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("No cached response available for URL: $url")
            }
            return response.body?.string()
                ?: throw IOException("Empty response body from cache for URL: $url")
        }

        return suspendCancellableCoroutine { continuation ->
            val call = okHttpClient.newCall(request)
            // Cancelling the coroutine cancels the in-flight OkHttp call.
            continuation.invokeOnCancellation { call.cancel() }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!it.isSuccessful) {
                            // A non-2xx status becomes an IOException, so the fallback is tried.
                            continuation.resumeWithException(IOException("HTTP ${it.code}"))
                        } else {
                            // A missing body resumes with an empty string, which is left for the
                            // decoder to reject.
                            continuation.resume(it.body?.string() ?: "")
                        }
                    }
                }
            })
        }
    }

    private suspend fun loadWithFallback(
        url: String,
        fallbackUrl: String,
    ): LoadResult {
        // Only an IOException triggers the fallback. Other exceptions go straight to loadJson.
        return try {
            val jsonString = loadJsonFromUrl(url)
            LoadResult(
                jsonString = jsonString,
                usedUrl = url,
                isFallback = false,
            )
        } catch (e: IOException) {
            Logger.w(e, "Failed to load from primary URL: $url")

            try {
                Logger.i("Trying fallback URL: $fallbackUrl")
                val jsonString = loadJsonFromUrl(fallbackUrl)
                LoadResult(
                    jsonString = jsonString,
                    usedUrl = fallbackUrl,
                    isFallback = true,
                )
            } catch (fallbackException: IOException) {
                Logger.e(fallbackException, "Failed to load from fallback URL: $fallbackUrl")
                // The fallback's error is rethrown, and the primary's error is only logged.
                throw fallbackException
            }
        }
    }

    private data class LoadResult(
        val jsonString: String,
        val usedUrl: String,
        val isFallback: Boolean,
    )

    class LoaderParams(
        val url: String,
        val fallbackUrl: String,
        val cachedOnly: suspend () -> Boolean,
    )
}
