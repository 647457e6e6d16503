// Stand-in for androidx.recyclerview (not served on Maven Central): a vertical list that really
// creates a view holder for every item of its adapter and binds it.
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

open class RecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var adapter: Adapter<*>? = null
        set(value) {
            field?.recyclerView = null
            field = value
            value?.recyclerView = this
            populate()
        }

    var layoutManager: LayoutManager? = null

    init {
        orientation = VERTICAL
    }

    fun setHasFixedSize(hasFixedSize: Boolean) {}

    /** Every row is laid out, so there is nothing to scroll to. */
    fun scrollToPosition(position: Int) {}

    internal fun populate() {
        removeAllViews()
        val adapter = adapter ?: return
        // A holder is created for every item at once and none is recycled; RecyclerView creates
        // only enough for the visible rows.
        for (position in 0 until adapter.getItemCount()) addView(adapter.createAndBind(this, position))
    }

    abstract class Adapter<VH : ViewHolder> {
        internal var recyclerView: RecyclerView? = null

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)
        abstract fun getItemCount(): Int
        open fun getItemViewType(position: Int): Int = 0
        val itemCount: Int @JvmName("itemCount") get() = getItemCount()

        fun notifyDataSetChanged() {
            recyclerView?.populate()
        }

        /**
         * Rebuilds every row with new holders; RecyclerView rebinds only the changed item.
         */
        fun notifyItemChanged(position: Int) = notifyDataSetChanged()

        internal fun createAndBind(parent: ViewGroup, position: Int): View {
            val holder = onCreateViewHolder(parent, getItemViewType(position))
            holder.bindingAdapterPosition = position
            onBindViewHolder(holder, position)
            return holder.itemView
        }
    }

    abstract class ViewHolder(@JvmField val itemView: View) {
        var bindingAdapterPosition = NO_POSITION
            internal set
    }

    abstract class LayoutManager

    companion object {
        const val NO_POSITION = -1
    }
}
