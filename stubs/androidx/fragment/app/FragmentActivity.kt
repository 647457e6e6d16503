// Stand-in for androidx.fragment (not served on Maven Central): the activity that hosts fragments.
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity() {
    val supportFragmentManager: FragmentManager by lazy { FragmentManager(this) }
}
