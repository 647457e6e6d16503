// Stand-in for androidx.activity.compose (not served on Maven Central): setContent hosts the
// activity's composition in an off-screen ImageComposeScene (Compose desktop) the size of the screen,
// with the activity as LocalActivity, lifecycle owner and view model store owner. A frame is rendered
// on the main looper whenever Compose state changes (frames are timed by System.nanoTime(), and
// while the scene has invalidations, such as running animations, another follows 16 ms later);
// the scene is closed when the activity is destroyed. OffscreenContent.sceneOf(activity) hands tests
// the scene, to read and click its nodes through its semantics or to save a rendered image.
package androidx.activity.compose

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

val LocalActivity = compositionLocalOf<Activity?> { null }

/**
 * Has no parent CompositionContext parameter, unlike androidx.activity.compose's setContent.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val metrics = resources.displayMetrics
    val scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density, resources.configuration.fontScale)) {
        CompositionLocalProvider(
            LocalActivity provides this,
            LocalLifecycleOwner provides this,
            LocalViewModelStoreOwner provides this,
            content = content,
        )
    }
    OffscreenContent.host(this, scene)
}

object OffscreenContent {
    private val scenes = WeakHashMap<Activity, ImageComposeScene>()

    fun sceneOf(activity: Activity): ImageComposeScene? = scenes[activity]

    internal fun host(activity: ComponentActivity, scene: ImageComposeScene) {
        scenes.remove(activity)?.close()
        scenes[activity] = scene
        val handler = Handler(Looper.getMainLooper())
        val pending = AtomicBoolean()
        lateinit var frame: Runnable
        val request = Runnable { if (pending.compareAndSet(false, true)) handler.post(frame) }
        frame = Runnable {
            pending.set(false)
            scene.render(System.nanoTime())
            handler.removeCallbacks(request)
            if (scene.hasInvalidations()) handler.postDelayed(request, 16)
        }
        val writes = Snapshot.registerGlobalWriteObserver { request.run() }
        request.run()
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                writes.dispose()
                handler.removeCallbacks(frame)
                handler.removeCallbacks(request)
                scenes.remove(activity)
                scene.close()
            }
        })
    }
}
