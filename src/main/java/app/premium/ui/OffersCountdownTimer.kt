package app.premium.ui

import android.os.CountDownTimer
import android.text.format.DateUtils
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Ticks once per second and writes HH:MM:SS into the timer text. For example, 3,723,000 ms shows
 * "01:02:03".
 */
class OffersCountdownTimer(millisUntilFinished: Long, private val viewModel: PremiumViewModel) : CountDownTimer(millisUntilFinished, DateUtils.SECOND_IN_MILLIS) {
    override fun onTick(millisUntilFinished: Long) {
        val hr = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24
        val min = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
        val sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
        viewModel.mutableTimerText.value = "%02d:%02d:%02d".format(Locale.getDefault(), hr, min, sec)
    }

    override fun onFinish() {
        // Cleared first so a later load can start a fresh timer.
        viewModel.countDownTimer = null
        viewModel.close()
    }
}
