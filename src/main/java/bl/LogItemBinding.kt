/*
 * Binds one log_item row to its title and details text views. Unlike the other bindings, bind is
 * public, so a row view that is already inflated can be bound directly. The root must be a
 * LinearLayout and both ids must be present.
 */
package bl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.norsaro.speedometergps.R

/** View binding for the layout log_item. */
class LogItemBinding private constructor(val root: LinearLayout, val title: TextView, val details: TextView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LogItemBinding {
            val root = inflater.inflate(R.layout.log_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        fun bind(root: View) = LogItemBinding(root as LinearLayout, root.findViewById<TextView>(R.id.title)!!, root.findViewById<TextView>(R.id.details)!!)
    }
}
