/*
 * Exposes a lifecycle object through a single getter.
 */
package unnamed;

public interface LifecycleOwnerHolder {
    androidx.lifecycle.a getLifecycle();
}
