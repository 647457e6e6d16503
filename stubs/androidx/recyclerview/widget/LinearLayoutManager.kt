// Stand-in for androidx.recyclerview's LinearLayoutManager: the RecyclerView stand-in lays rows out vertically.
package androidx.recyclerview.widget

import android.content.Context

open class LinearLayoutManager(context: Context) : RecyclerView.LayoutManager()
