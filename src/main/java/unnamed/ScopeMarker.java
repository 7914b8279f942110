/*
 * Marker interface that adds no members to BaseContract.
 */
package unnamed;

public interface ScopeMarker extends BaseContract {
}
