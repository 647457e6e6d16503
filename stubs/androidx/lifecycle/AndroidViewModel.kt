// Stand-in for androidx.lifecycle's AndroidViewModel (Android-only, not in the served desktop
// artifacts): a ViewModel created with the application.
package androidx.lifecycle

import android.app.Application

/**
 * No getApplication() here.
 */
open class AndroidViewModel(application: Application) : ViewModel()
