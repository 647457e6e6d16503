// Stand-in for androidx.recyclerview's LinearLayoutManager: the RecyclerView stand-in lays rows out vertically.
package androidx.recyclerview.widget

import android.content.Context

open class LinearLayoutManager(context: Context) : RecyclerView.LayoutManager() {
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : this(context) {
        // The real manager also allows horizontal and reversed lists.
        require(orientation == VERTICAL && !reverseLayout) { "Only a vertical list in order is laid out" }
    }

    companion object {
        const val VERTICAL = 1
    }
}
