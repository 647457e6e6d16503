// Stand-in for androidx.fragment's viewModels() (not served on Maven Central): the fragment's view
// model, created on first use with a SavedStateHandle that holds the fragment's arguments.
package androidx.fragment.app

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

inline fun <reified VM : ViewModel> Fragment.viewModels(): Lazy<VM> =
    lazy { ViewModelProvider.create(this, ArgumentsViewModelFactory(this))[VM::class] }

class ArgumentsViewModelFactory(private val fragment: Fragment) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        val args = fragment.arguments
        @Suppress("DEPRECATION")
        val handle = SavedStateHandle(args?.keySet()?.associateWith { args.get(it) } ?: emptyMap())
        // Only a SavedStateHandle constructor works here, unlike the real factory.
        return modelClass.java.getDeclaredConstructor(SavedStateHandle::class.java).newInstance(handle)
    }
}
