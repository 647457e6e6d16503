// Stand-in for androidx.recyclerview's ListAdapter (not served on Maven Central): an adapter over the
// last submitted list; its rows are bound again when that list differs by the item callback.
package androidx.recyclerview.widget

abstract class ListAdapter<T, VH : RecyclerView.ViewHolder>(private val diffCallback: DiffUtil.ItemCallback<T>) :
    RecyclerView.Adapter<VH>() {
    private var items: List<T> = emptyList()

    fun submitList(list: List<T>?) {
        val old = items
        items = list.orEmpty()
        val same = old.size == items.size && items.indices.all {
            diffCallback.areItemsTheSame(old[it], items[it]) && diffCallback.areContentsTheSame(old[it], items[it])
        }
        // Rebinds all rows at once; the real adapter diffs off the main thread.
        if (!same) notifyDataSetChanged()
    }

    protected fun getItem(position: Int): T = items[position]

    override fun getItemCount() = items.size
}
