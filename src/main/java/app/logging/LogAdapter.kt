/*
 * Lists LogEntry rows in a RecyclerView, each with a timestamped, optionally tinted title and a
 * details line hidden until the row is tapped. ListAdapter diffs each submitted list with
 * LogDiffCallback. Selection lives in selectedEntries: the click listener toggles it and calls
 * notifyItemChanged, which rebinds the row so bind re-reads it.
 */
package app.logging

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import bl.LogItemBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogAdapter : ListAdapter<LogEntry, LogAdapter.LogViewHolder>(LogDiffCallback()) {

    /**
     * Uses data-class equality, so two identical entries expand together and a selection carries
     * over to an equal entry in a later list.
     */
    private val selectedEntries = mutableSetOf<LogEntry>()

    inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val binding = LogItemBinding.bind(itemView)

        init {
            itemView.setOnClickListener {
                // A row that is being removed or rebound has no position and ignores the tap.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val entry = getItem(bindingAdapterPosition)
                if (selectedEntries.contains(entry)) {
                    selectedEntries.remove(entry)
                } else {
                    selectedEntries.add(entry)
                }
                // Rebinding makes bind show or hide the details for the new selection state.
                notifyItemChanged(bindingAdapterPosition)
            }
        }

        fun bind(entry: LogEntry) {
            // A timestamp at 14:05:09 local time gives the title "[14:05:09] <title>".
            val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(Date(entry.timestamp))
            val titleText = "[$timeStr] ${entry.title}"

            // A tint is applied as a span over the whole title; untinted rows are set to white
            // explicitly, so a recycled view keeps no earlier color.
            if (entry.tintColor != null) {
                val spannable = SpannableStringBuilder(titleText)
                spannable.setSpan(
                    ForegroundColorSpan(entry.tintColor),
                    0,
                    titleText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                binding.title.text = spannable
            } else {
                binding.title.text = titleText
                binding.title.setTextColor(Color.WHITE)
            }

            // Screen "Home" with details "200 OK" gives "[Screen: Home] 200 OK"; without a screen
            // name the empty part is filtered out, leaving no leading space.
            val displayText = listOf(
                entry.screenName?.let { "[Screen: $it]" } ?: "",
                entry.details
            ).filter { it.isNotEmpty() }.joinToString(" ")

            binding.details.text = displayText
            binding.details.visibility = if (selectedEntries.contains(entry)) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): LogViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = LogItemBinding.inflate(inflater, parent, false)
        return LogViewHolder(binding.root)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val entry = getItem(position)
        holder.bind(entry)
    }

    class LogDiffCallback : DiffUtil.ItemCallback<LogEntry>() {
        /**
         * screenName and tintColor are left out, so an entry differing only in those counts as the
         * same item with changed contents.
         */
        override fun areItemsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
            return oldItem.timestamp == newItem.timestamp &&
                    oldItem.type == newItem.type &&
                    oldItem.title == newItem.title &&
                    oldItem.details == newItem.details
        }

        /**
         * Compares all six fields.
         */
        override fun areContentsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
            return oldItem == newItem
        }
    }
}
