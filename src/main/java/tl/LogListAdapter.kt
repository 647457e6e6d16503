/*
 * Binds a list of log files to rows inflated from the platform's simple_list_item_1 layout. Each
 * bind sets the row's text to the file name and attaches a click listener that captures that row's
 * item.
 */
package tl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import wl.LogModel

/** One row per log file, showing its name; a tap hands the file to the listener. */
class LogListAdapter(
    private val items: List<LogModel>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<LogListAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(item: LogModel)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The holder finds text1 in simple_list_item_1 and fails at creation if the view is
         * absent.
         */
        val name: TextView = itemView.findViewById<TextView>(android.R.id.text1)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // The listener is replaced on every bind, so a recycled row reports the item it shows now,
        // not the one it showed before.
        holder.itemView.setOnClickListener { listener.onItemClick(item) }
    }

    override fun getItemCount() = items.size
}
