// Stand-in for androidx.core's NotificationCompat (not served on Maven Central): builds the
// platform Notification on the given channel.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    /**
     * Only title and text can be set, unlike androidx.core's builder.
     */
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?): Builder = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence?): Builder = apply { builder.setContentText(text) }

        fun build(): Notification = builder.build()
    }
}
