// Stand-in for androidx.fragment (not served on Maven Central): a fragment whose lifecycle follows
// its host activity's through the FragmentManager; it creates its view into its container.
package androidx.fragment.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class Fragment : LifecycleOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()

    var arguments: Bundle? = null
    var activity: FragmentActivity? = null
        internal set
    val context: Context? get() = activity
    var view: View? = null
        private set
    internal var container: ViewGroup? = null

    fun requireActivity(): FragmentActivity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")

    fun requireContext(): Context = requireActivity()

    fun startActivity(intent: Intent) = requireActivity().startActivity(intent)

    fun getString(resId: Int, vararg formatArgs: Any): String = requireContext().getString(resId, *formatArgs)

    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null
    open fun onViewCreated(view: View, savedInstanceState: Bundle?) {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroyView() {}
    open fun onDestroy() {}

    /** Steps this fragment's lifecycle, one event at a time, to the given state. */
    internal fun moveToState(target: Lifecycle.State) {
        while (lifecycle.currentState < target && lifecycle.currentState != Lifecycle.State.DESTROYED) {
            when (lifecycle.currentState) {
                Lifecycle.State.INITIALIZED -> {
                    // savedInstanceState is always null here, unlike androidx.fragment, which
                    // passes the saved state when the fragment is recreated.
                    onCreate(null)
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
                    onCreateView(LayoutInflater.from(activity), container, null)?.let {
                        view = it
                        container?.addView(it)
                        onViewCreated(it, null)
                    }
                }
                Lifecycle.State.CREATED -> onStart().also { lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
                else -> onResume().also { lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
            }
        }
        while (lifecycle.currentState > target) {
            when (lifecycle.currentState) {
                Lifecycle.State.RESUMED -> lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE).also { onPause() }
                Lifecycle.State.STARTED -> lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP).also { onStop() }
                else -> {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                    view?.let { container?.removeView(it) }
                    onDestroyView()
                    view = null
                    onDestroy()
                    // The view models are cleared on every destroy here, unlike androidx.fragment,
                    // which keeps them when the activity is only being recreated for a
                    // configuration change.
                    viewModelStore.clear()
                }
            }
        }
    }
}
