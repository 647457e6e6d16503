/*
 * Builds OkHttp clients for the loader. createDefaultClient passes a single header-logging
 * interceptor to buildClient, which combines a disk cache under the app's cache directory, three
 * timeouts and the given interceptors. Cache and timeout values are fixed when the client is
 * built, so other values must be passed to buildClient.
 */
package midenex.loading

import android.content.Context
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Utility for constructing an [OkHttpClient] suitable for the loader.
 */
class HttpClientFactory {
    companion object Factory {
        /**
         * The default level, HEADERS, logs request and response lines and headers but not bodies.
         */
        fun createLoggingInterceptor(level: Level = Level.HEADERS): HttpLoggingInterceptor {
            return HttpLoggingInterceptor().apply { this.level = level }
        }

        fun createDefaultClient(context: Context): OkHttpClient {
            return buildClient(
                context = context,
                interceptors = mutableListOf<Interceptor>().apply {
                    add(createLoggingInterceptor())
                },
            )
        }

        /**
         * The default cacheSize is 50 × 1024 × 1024 = 52,428,800 bytes, and each timeout defaults
         * to 30 seconds.
         */
        fun buildClient(
            context: Context,
            interceptors: List<Interceptor>,
            cacheSize: Long = 50L * 1024L * 1024L,
            cacheDirName: String = "sdu_cache",
            connectTimeoutSeconds: Long = 30,
            readTimeoutSeconds: Long = 30,
            writeTimeoutSeconds: Long = 30,
        ): OkHttpClient {
            val cacheDir = File(context.cacheDir, cacheDirName)
            val cache = Cache(cacheDir, cacheSize)

            return OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .cache(cache)
                .apply { interceptors.forEach { addInterceptor(it) } }
                .build()
        }
    }
}
