// Stand-in for androidx.preference (not served on Maven Central): a settings item, the screen that
// holds items, and the fragment that shows the visible ones as rows (their titles).
package androidx.preference

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

open class Preference @JvmOverloads constructor(val context: Context, attrs: AttributeSet? = null) {
    private var clickListener: OnPreferenceClickListener? = null
    internal var screen: PreferenceScreen? = null

    var title: CharSequence? = null
        set(value) {
            field = value
            screen?.onChanged()
        }

    var isEnabled: Boolean = true

    var isVisible: Boolean = true
        set(value) {
            field = value
            screen?.onChanged()
        }

    fun interface OnPreferenceClickListener {
        fun onPreferenceClick(preference: Preference): Boolean
    }

    fun setOnPreferenceClickListener(listener: OnPreferenceClickListener?) {
        clickListener = listener
    }

    fun performClick() {
        if (isEnabled) clickListener?.onPreferenceClick(this)
    }

    open fun onAttached() {}

    open fun onDetached() {}
}

class PreferenceScreen internal constructor(context: Context) : Preference(context) {
    private val preferences = mutableListOf<Preference>()
    internal var onChangedListener: (() -> Unit)? = null

    val preferenceCount: Int get() = preferences.size

    fun getPreference(index: Int): Preference = preferences[index]

    fun addPreference(preference: Preference): Boolean {
        preferences += preference
        preference.screen = this
        preference.onAttached()
        onChanged()
        return true
    }

    internal fun detachAll() = preferences.forEach { it.onDetached() }

    internal fun onChanged() {
        onChangedListener?.invoke()
    }
}

class PreferenceManager internal constructor() {
    fun createPreferenceScreen(context: Context) = PreferenceScreen(context)
}

abstract class PreferenceFragmentCompat : Fragment() {
    val preferenceManager = PreferenceManager()
    /**
     * A screen assigned after the view is created is not shown here; androidx.preference's
     * setPreferenceScreen binds the new screen.
     */
    var preferenceScreen: PreferenceScreen? = null

    abstract fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        onCreatePreferences(savedInstanceState, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        val screen = preferenceScreen ?: return list
        fun bind() {
            list.removeAllViews()
            for (i in 0 until screen.preferenceCount) {
                val preference = screen.getPreference(i).takeIf { it.isVisible } ?: continue
                // Each row shows only the title in a plain TextView, so a disabled preference
                // looks the same as an enabled one but ignores clicks; androidx.preference greys
                // it out.
                list.addView(TextView(inflater.context).apply {
                    text = preference.title
                    setOnClickListener { preference.performClick() }
                })
            }
        }
        screen.onChangedListener = ::bind
        bind()
        return list
    }

    override fun onDestroy() {
        preferenceScreen?.detachAll()
    }
}
