// Stand-in for androidx.activity (not served on Maven Central): an Activity that is a
// LifecycleOwner and ViewModelStoreOwner (the lifecycle and view model classes are the real ones)
// whose default factory builds (Application, SavedStateHandle) view models from the intent's extras.
// It is a SavedStateRegistryOwner with saved-state handles enabled, and its default creation extras
// carry the owners and the intent's extras, so CreationExtras.createSavedStateHandle() works.
package androidx.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.SAVED_STATE_REGISTRY_OWNER_KEY
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.VIEW_MODEL_STORE_OWNER_KEY
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.enableSavedStateHandles
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.savedState
import kotlin.reflect.KClass

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory,
    SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    // Handed on across a configuration change, as the real class does, so view models survive recreate().
    override val viewModelStore by lazy { lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore() }
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    override val savedStateRegistry get() = savedStateRegistryController.savedStateRegistry

    init {
        savedStateRegistryController.performAttach()
        enableSavedStateHandles()
    }

    @Suppress("DEPRECATION")
    override val defaultViewModelCreationExtras: CreationExtras
        get() = MutableCreationExtras().apply {
            set(SAVED_STATE_REGISTRY_OWNER_KEY, this@ComponentActivity)
            set(VIEW_MODEL_STORE_OWNER_KEY, this@ComponentActivity)
            intent?.extras?.let { args -> set(DEFAULT_ARGS_KEY, savedState(args.keySet().associateWith { args.get(it) })) }
        }

    /** Like SavedStateViewModelFactory: the view model gets the application and the launching intent's extras. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            // Only an (Application, SavedStateHandle) constructor is looked up; other view models
            // throw NoSuchMethodException here, whereas SavedStateViewModelFactory also builds
            // SavedStateHandle-only, Application-only and no-argument ones.
            return modelClass.java.getConstructor(Application::class.java, SavedStateHandle::class.java)
                .newInstance(application, extras.createSavedStateHandle())
        }
    }

    /** Back without callbacks: the activity's own back handling. */
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        ProcessLifecycleOwner.get() // the process lifecycle stand-in follows activity starts from here on
        savedStateRegistryController.performRestore(null) // nothing is kept across process recreation here
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onRetainNonConfigurationInstance(): Any = viewModelStore

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }
}

class OnBackPressedDispatcher(private val fallbackOnBackPressed: Runnable) {
    fun onBackPressed() = fallbackOnBackPressed.run()
}
