/*
 * Supplies a value chosen by kind: 0 builds one from a Context, 1 creates an instance of a stored
 * class, and 2 and above return the stored object cast to a type.
 */
package unnamed;

import android.content.Context;

public final class FactorySupplier implements ValueProvider {
    public final int kind;
    public final Object value;

    public FactorySupplier(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public final Object get() {
        switch (this.kind) {
            case 0:
                return ContextFactory.create((Context) this.value);
            case 1:
                try {
                    // Needs a public no-argument constructor; any reflection failure is wrapped in
                    // an IllegalStateException.
                    return (ReflectiveComponent) ((Class) this.value).getConstructor().newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            case 2:
                return (SuppliedConfig) this.value;
            default:
                // Every kind other than 0 to 2 lands here, so an unexpected kind casts the value
                // to SuppliedOptions.
                return (SuppliedOptions) this.value;
        }
    }
}
