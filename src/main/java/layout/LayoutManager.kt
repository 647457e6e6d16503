package layout

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import layouts.LayoutWithVariables
import midenex.loading.MideNexUiLoader

/** The server-driven paywall's layout: each collection loads it once; null when it could not be loaded. */
class LayoutManager(private val loader: MideNexUiLoader) {
    /**
     * A cold flow: every collector calls loadJson again.
     */
    val layout: Flow<LayoutWithVariables?> = flow {
        emit(loader.loadJson()?.let { LayoutWithVariables(it) })
    }
}
