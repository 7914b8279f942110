/*
 * A base window insets implementation that reports nothing: its getters return empty insets or
 * null, its setters do nothing, and its consume methods return the wrapped insets unchanged.
 * Equality and hashing go through the getters for the round, consumed, system window, stable and
 * cutout values, so subclasses that override the getters change both.
 */
package unnamed;

import android.os.Build;
import android.view.View;

import java.util.Objects;

public class InsetsCompat {
    /**
     * Built once by picking the builder for the running SDK level, then consuming the cutout,
     * stable and system window insets in turn; for example, SDK 32 uses the API 31 builder.
     */
    public static final CompatWindowInsets CONSUMED;
    public final CompatWindowInsets windowInsets;

    static {
        // fully consumed insets built for the running API level
        int sdk = Build.VERSION.SDK_INT;
        CONSUMED = (sdk >= 34 ? new InsetsBuilderApi34()
                        : sdk >= 31 ? new InsetsBuilderApi31()
                        : sdk >= 30 ? new InsetsBuilderApi30()
                        : sdk >= 29 ? new InsetsBuilderApi29()
                        : new InsetsBuilderBase())
                .build().impl
                .consumeDisplayCutout().impl
                .consumeStableInsets().impl
                .consumeSystemWindowInsets();
    }

    public InsetsCompat(CompatWindowInsets windowInsets) {
        this.windowInsets = windowInsets;
    }

    public CompatWindowInsets consumeDisplayCutout() {
        return windowInsets;
    }

    public CompatWindowInsets consumeStableInsets() {
        return windowInsets;
    }

    public CompatWindowInsets consumeSystemWindowInsets() {
        return windowInsets;
    }

    public void copyRootViewBounds(View view) {
    }

    public CutoutInfo getDisplayCutout() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsetsCompat)) {
            return false;
        }
        InsetsCompat other = (InsetsCompat) obj;
        return isRound() == other.isRound() && isConsumed() == other.isConsumed()
                && Objects.equals(getSystemWindowInsets(), other.getSystemWindowInsets())
                && Objects.equals(getStableInsets(), other.getStableInsets())
                && Objects.equals(getDisplayCutout(), other.getDisplayCutout());
    }

    /**
     * Empty for every type mask.
     */
    public InsetValues getInsets(int typeMask) {
        return InsetValues.NONE;
    }

    /**
     * Gesture and tappable insets default to the system window insets.
     */
    public InsetValues getMandatorySystemGestureInsets() {
        return getSystemWindowInsets();
    }

    public InsetValues getStableInsets() {
        return InsetValues.NONE;
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal objects get equal hashes.
        return Objects.hash(isRound(), isConsumed(), getSystemWindowInsets(), getStableInsets(), getDisplayCutout());
    }

    public InsetValues getSystemGestureInsets() {
        return getSystemWindowInsets();
    }

    public InsetValues getSystemWindowInsets() {
        return InsetValues.NONE;
    }

    public InsetValues getTappableElementInsets() {
        return getSystemWindowInsets();
    }

    /**
     * Returns the shared, fully consumed insets whatever the amounts.
     */
    public CompatWindowInsets inset(int left, int top, int right, int bottom) {
        return CONSUMED;
    }

    public boolean isConsumed() {
        return false;
    }

    public boolean isRound() {
        return false;
    }

    /**
     * Every type counts as visible here.
     */
    public boolean isVisible(int typeMask) {
        return true;
    }

    public void setOverriddenInsets(InsetValues[] insets) {
    }

    public void setRootWindowInsets(CompatWindowInsets rootInsets) {
    }

    public void setRootViewData(InsetValues visibleInsets) {
    }

    public void setSystemUiVisibility(int visibility) {
    }
}
