package app

import android.os.Looper
import com.telriro.premiumhelper.PremiumHelper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's work, which background threads post to, until the condition holds. */
fun idleMainUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The app's library, once its start has finished. */
fun startedLibrary(): PremiumHelper {
    idleMainUntil { PremiumHelper.getInstance().initializedState.value }
    return PremiumHelper.getInstance()
}
