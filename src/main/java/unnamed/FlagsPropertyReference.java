/*
 * A property reference with one shared instance that reads the int flags field of a FlagsHolder
 * receiver and returns it boxed.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference1Impl;

public final class FlagsPropertyReference extends PropertyReference1Impl {
    public static final FlagsPropertyReference INSTANCE =
            new FlagsPropertyReference(FlagsHolder.class, "flags", "getFlags$kotlin_metadata()I", 0);

    public FlagsPropertyReference(Class ownerClass, String name, String signature, int flags) {
        super(ownerClass, name, signature, flags);
    }

    @Override
    public final Object get(Object receiver) {
        return Integer.valueOf(((FlagsHolder) receiver).flags);
    }
}
