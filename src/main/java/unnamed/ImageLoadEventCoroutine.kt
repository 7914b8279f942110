/*
 * These bodies report a completed load: the event goes out first, then the resource-ready
 * callback. A separate helper runs a block while holding the owner's mutex, so callers are
 * serialized.
 */
package unnamed

import android.graphics.drawable.Drawable
import expo.modules.image.ExpoImageViewWrapper
import expo.modules.image.records.ImageLoadEvent
import expo.modules.image.records.ImageSource
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Coroutine bodies used by the image view: `run` reports a finished load to `onLoad` and to a
 * registered `ResourceReadyListener`; `runLocked` runs a block while holding the owner's mutex.
 */
object ImageLoadEventCoroutine {
    suspend fun run(
        view: ExpoImageViewWrapper,
        dataSource: ImageDataSource,
        src: Any,
        width: Int,
        height: Int,
        drawable: Drawable,
        host: ModuleHost,
    ) {
        // The source type is the enum name lowercased with the default locale, and the animated
        // flag is true only for drawables that implement Animatable.
        view.onLoad.dispatch(ImageLoadEvent(
            LoadSourceType.fromDataSource(dataSource).name.lowercase(Locale.getDefault()),
            ImageSource(
                src.toString(),
                width,
                height,
                null,
                drawable is android.graphics.drawable.Animatable
            )
        ))
        // ExcludedModel sources still dispatch onLoad but skip the listener.
        if (src !is ExcludedModel) {
            // Only the first matching holder in the registry's iteration order is notified; if no
            // holder matches, nothing is called.
            val primary = host.registry.holders.values.firstOrNull {
                it.module is ResourceReadyListener
            }
            (primary?.module as? ResourceReadyListener)?.onResourceReady(
                width,
                height,
                src.toString()
            )
        }
    }

    suspend fun runLocked(
        owner: MutexOwner,
        scope: CoroutineScope,
        block: suspend CoroutineScope.() -> Unit,
    ) {
        owner.mutex.withLock { scope.block() }
    }
}
