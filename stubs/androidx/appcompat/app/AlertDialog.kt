// Stand-in for androidx.appcompat's AlertDialog (not served on Maven Central): the platform
// AlertDialog showing the view given to its builder.
package androidx.appcompat.app

import android.content.Context
import android.view.View

class AlertDialog internal constructor(context: Context) : android.app.AlertDialog(context) {

    /**
     * Only setView and create exist here, unlike appcompat's builder.
     */
    class Builder(private val context: Context) {
        private var view: View? = null

        fun setView(view: View?) = apply { this.view = view }

        fun create() = AlertDialog(context).apply { setView(view) }
    }
}
