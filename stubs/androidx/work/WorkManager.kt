// Stand-in for androidx.work (not served on Maven Central): WorkManager with on-demand
// initialization. Nothing in this build enqueues work, so there is none to run or cancel.
package androidx.work

import android.content.Context

class WorkManager private constructor() {

    /**
     * Returns nothing here; the real call returns an Operation.
     */
    fun cancelUniqueWork(uniqueWorkName: String) {}

    companion object {
        @Volatile
        private var instance: WorkManager? = null

        fun initialize(context: Context, configuration: Configuration) {
            instance = WorkManager()
        }

        fun getInstance(context: Context): WorkManager =
            checkNotNull(instance) { "WorkManager is not initialized: call WorkManager.initialize first" }
    }
}

class Configuration private constructor() {
    class Builder {
        fun build() = Configuration()
    }
}
