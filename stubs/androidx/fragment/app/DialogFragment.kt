// Stand-in for androidx.fragment's DialogFragment (not served on Maven Central): a fragment that
// shows the dialog from onCreateDialog while it is started and leaves its activity when the dialog
// is dismissed.
package androidx.fragment.app

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

open class DialogFragment : Fragment(), DialogInterface.OnDismissListener {
    private var style = 0
    private var theme = 0
    var dialog: Dialog? = null
        private set

    fun setStyle(style: Int, theme: Int) {
        this.style = style
        this.theme = theme
    }

    open fun getTheme(): Int = theme

    open fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(requireContext(), getTheme())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog = onCreateDialog(savedInstanceState).apply {
            // Only STYLE_NO_TITLE takes effect here; the real class also applies its other styles.
            if (style == STYLE_NO_TITLE) requestWindowFeature(Window.FEATURE_NO_TITLE)
            setOnDismissListener(this@DialogFragment)
        }
        return null
    }

    override fun onStart() {
        super.onStart()
        dialog?.show()
    }

    override fun onStop() {
        super.onStop()
        dialog?.hide()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dialog?.apply { setOnDismissListener(null); dismiss() }
        dialog = null
    }

    /** Closes the dialog; its dismissal then removes this fragment. */
    fun dismissAllowingStateLoss() {
        dialog?.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        const val STYLE_NO_TITLE = 1
    }
}
