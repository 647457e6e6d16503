// Stand-in for androidx.recyclerview's DiffUtil (not served on Maven Central): the item callback that
// ListAdapter compares a submitted list with.
package androidx.recyclerview.widget

class DiffUtil private constructor() {
    abstract class ItemCallback<T> {
        abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean
        abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean
    }
}
