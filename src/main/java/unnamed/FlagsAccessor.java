/*
 * Singleton property accessor that reads a MetadataNode's integer flags field and returns it boxed
 * as an Integer.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference1Impl;

public final class FlagsAccessor extends PropertyReference1Impl {
    public static final FlagsAccessor INSTANCE = new FlagsAccessor(MetadataNode.class, "flags", "getFlags$kotlin_metadata()I", 0);

    @Override
    public final Object get(Object obj) {
        return Integer.valueOf(((MetadataNode) obj).flags);
    }

    public FlagsAccessor(Class owner, String name, String signature, int flags) {
        super(owner, name, signature, flags);
    }
}
