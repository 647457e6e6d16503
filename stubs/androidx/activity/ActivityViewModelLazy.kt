// Stand-in for androidx.activity's viewModels() (not served on Maven Central): the activity's view
// model, created on first use by the activity's default factory.
package androidx.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy

/**
 * Takes no extras or factory producer, unlike androidx.activity's viewModels.
 */
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> =
    ViewModelLazy(VM::class, { viewModelStore }, { defaultViewModelProviderFactory }, { defaultViewModelCreationExtras })
