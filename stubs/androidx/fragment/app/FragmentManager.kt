// Stand-in for androidx.fragment (not served on Maven Central): adds fragments to the host
// activity; a committed transaction runs on the main looper, and each fragment then follows the
// host's lifecycle.
package androidx.fragment.app

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class FragmentManager internal constructor(private val host: FragmentActivity) {
    private val added = mutableListOf<Fragment>()

    init {
        host.lifecycle.addObserver(LifecycleEventObserver { _, _ ->
            added.toList().forEach { it.moveToState(host.lifecycle.currentState) }
        })
    }

    fun beginTransaction() = FragmentTransaction()

    internal fun remove(fragment: Fragment) {
        added.remove(fragment)
        fragment.moveToState(Lifecycle.State.DESTROYED)
    }

    inner class FragmentTransaction internal constructor() {
        private val ops = mutableListOf<() -> Unit>()

        fun add(fragment: Fragment, tag: String?) = add(0, fragment, tag)

        /**
         * The tag is dropped; androidx.fragment records it for findFragmentByTag.
         */
        fun add(containerViewId: Int, fragment: Fragment, tag: String? = null) = apply {
            ops += {
                fragment.activity = host
                fragment.container = if (containerViewId != 0) host.findViewById(containerViewId) else null
                added += fragment
                fragment.moveToState(host.lifecycle.currentState)
            }
        }

        fun remove(fragment: Fragment) = apply { ops += { this@FragmentManager.remove(fragment) } }

        fun commit(): Int {
            Handler(Looper.getMainLooper()).post { ops.forEach { it() } }
            // Always 0; androidx.fragment returns a negative number unless the transaction was
            // added to the back stack.
            return 0
        }

        fun commitAllowingStateLoss() = commit()
    }
}
