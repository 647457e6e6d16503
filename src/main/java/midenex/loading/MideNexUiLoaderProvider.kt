/*
 * Supplies NetworkMideNexUiLoader instances that run on Dispatchers.IO and share one process-wide
 * OkHttpClient unless a client is passed in. The shared client is created lazily with
 * double-checked locking. The volatile field lets the fast path skip the lock, and the second
 * check inside synchronized stops two threads from each building a client with its own cache over
 * the same directory.
 */
package midenex.loading

import android.content.Context
import com.telriro.premiumhelper.AnalyticsTracker
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import serialization.JsonProvider

/**
 * Convenience helper for hosts that want a ready-to-use [NetworkMideNexUiLoader].
 */
class MideNexUiLoaderProvider {
    companion object Factory {
        @Volatile
        private var cachedClient: OkHttpClient? = null

        /**
         * Only the Context from the first call that builds the client is used, and later contexts
         * are ignored.
         */
        fun getOrCreateClient(context: Context): OkHttpClient {
            cachedClient?.let { return it }
            synchronized(this) {
                cachedClient?.let { return it }
                cachedClient = HttpClientFactory.createDefaultClient(context)
                return cachedClient!!
            }
        }

        fun createLoader(
            context: Context,
            url: String,
            fallbackUrl: String,
            analytics: AnalyticsTracker,
            cachedOnly: suspend () -> Boolean,
            okHttpClient: OkHttpClient = getOrCreateClient(context),
        ): MideNexUiLoader = NetworkMideNexUiLoader(
            okHttpClient = okHttpClient,
            dispatcher = Dispatchers.IO,
            json = JsonProvider.get(),
            analytics = analytics,
            params = NetworkMideNexUiLoader.LoaderParams(
                url = url,
                fallbackUrl = fallbackUrl,
                cachedOnly = cachedOnly,
            ),
        )
    }
}
