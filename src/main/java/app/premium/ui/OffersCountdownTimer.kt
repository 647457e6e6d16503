package app.premium.ui

import android.os.CountDownTimer
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Ticks once per second and writes HH:MM:SS into the CTA text. For example, 3,723,000 ms shows
 * "01:02:03".
 */
class OffersCountdownTimer(millisUntilFinished: Long, private val viewModel: PremiumViewModel) : CountDownTimer(millisUntilFinished, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        val hr = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24
        val min = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
        val sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
        viewModel.mutableCtaText.value = "%02d:%02d:%02d".format(Locale.getDefault(), hr, min, sec)
    }

    override fun onFinish() {
        // Cleared first so the reload can start a fresh timer.
        viewModel.countDownTimer = null
        viewModel.retryLoad()
    }
}
