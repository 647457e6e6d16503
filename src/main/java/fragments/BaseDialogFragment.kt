package fragments

import androidx.fragment.app.DialogFragment

/** The base class of the library's dialogs. */
abstract class BaseDialogFragment : DialogFragment()
