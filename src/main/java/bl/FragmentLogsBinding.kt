/*
 * Binds fragment_logs the same way: inflate creates the layout detached and attaches it to the
 * parent only on request. bind then pulls out the list, the back and share icons, the log
 * container and the web view by id. A root that isn't a LinearLayout, or any missing id, throws at
 * bind time rather than on first use.
 */
package bl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.norsaro.speedometergps.R

/** View binding for the layout fragment_logs. */
class FragmentLogsBinding private constructor(
    val root: LinearLayout,
    val rvList: RecyclerView,
    val ivBack: ImageView,
    val logsOpenLayout: FrameLayout,
    val ivShareLog: ImageView,
    val wvLogData: WebView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLogsBinding {
            val root = inflater.inflate(R.layout.fragment_logs, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        private fun bind(root: View) = FragmentLogsBinding(
            root as LinearLayout,
            root.findViewById<RecyclerView>(R.id.rvList)!!,
            root.findViewById<ImageView>(R.id.ivBack)!!,
            root.findViewById<FrameLayout>(R.id.logsOpenLayout)!!,
            root.findViewById<ImageView>(R.id.ivShareLog)!!,
            root.findViewById<WebView>(R.id.wvLogData)!!
        )
    }
}
