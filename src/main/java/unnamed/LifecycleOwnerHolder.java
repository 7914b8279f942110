/*
 * Exposes a lifecycle object through a single getter.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;

public interface LifecycleOwnerHolder {
    Lifecycle getLifecycle();
}
