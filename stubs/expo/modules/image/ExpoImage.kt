// Stand-in for Expo's image view (the wrapper's load event and its load lock).
package expo.modules.image

import expo.modules.image.records.ImageLoadEvent
import kotlinx.coroutines.sync.Mutex
import unnamed.MutexOwner

/** Delivers a view event to the listener the host attached. */
class ViewEvent<T> {
  var listener: ((T) -> Unit)? = null

  fun dispatch(event: T) {
    listener?.invoke(event)
  }
}

class ExpoImageViewWrapper : MutexOwner {
  val onLoad = ViewEvent<ImageLoadEvent>()
  override val mutex = Mutex()
}
