/*
 * Binds the debug_mode_dialog layout by hand. inflate loads the layout unattached, adds it to the
 * parent only when asked, then bind looks up each toggle, filter, list and action view by id. The
 * root must be a LinearLayout and every id must exist, because the cast and each !! throw
 * otherwise.
 */
package bl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.norsaro.speedometergps.R

/** View binding for the layout debug_mode_dialog. */
class DebugModeDialogBinding private constructor(
    val root: LinearLayout,
    val btnToggle: Button,
    val contentContainer: LinearLayout,
    val btnAnalytics: Button,
    val btnNetwork: Button,
    val btnAds: Button,
    val edtFilter: EditText,
    val recyclerView: RecyclerView,
    val btnClear: Button,
    val btnCopy: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DebugModeDialogBinding {
            // Inflating with attach false and adding the view afterwards keeps the returned root
            // as the inflated view, not the parent. When the parent is null, nothing is attached.
            val root = inflater.inflate(R.layout.debug_mode_dialog, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        private fun bind(root: View) = DebugModeDialogBinding(
            root as LinearLayout,
            root.findViewById<Button>(R.id.btnToggle)!!,
            root.findViewById<LinearLayout>(R.id.contentContainer)!!,
            root.findViewById<Button>(R.id.btnAnalytics)!!,
            root.findViewById<Button>(R.id.btnNetwork)!!,
            root.findViewById<Button>(R.id.btnAds)!!,
            root.findViewById<EditText>(R.id.edtFilter)!!,
            root.findViewById<RecyclerView>(R.id.recyclerView)!!,
            root.findViewById<Button>(R.id.btnClear)!!,
            root.findViewById<Button>(R.id.btnCopy)!!
        )
    }
}
