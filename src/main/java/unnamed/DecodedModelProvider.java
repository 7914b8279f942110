/*
 * Wraps a Drawable and returns a new DrawableModel from each provide call. Equality and hashing
 * follow the drawable, so two providers over the same drawable compare equal.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class DecodedModelProvider implements ModelProvider {
    public final Drawable drawable;

    public DecodedModelProvider(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final Object provide() {
        return new DrawableModel(this.drawable);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DecodedModelProvider)) {
            return false;
        }
        if (Intrinsics.areEqual(this.drawable, ((DecodedModelProvider) obj).drawable)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return this.drawable.hashCode();
    }

    public final String toString() {
        return "DecodedModelProvider(drawable=" + this.drawable + ')';
    }
}
