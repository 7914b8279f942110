/*
 * Stands in for shrunk grab-bag helpers shared by several areas: argument checks, type/coroutine builders,
 * storage-manager lazy values and no-argument operations. Others add their members here with small edits.
 */
package unnamed

object Checks {
    @JvmStatic
    fun failArgument(message: String, value: Any?): Nothing = throw IllegalArgumentException(message + value)

    @JvmStatic
    fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }
}

object Builders {
    fun simpleType(attributes: TypeAttributes, constructor: TypeConstructor, arguments: List<TypeArgument>, nullable: Boolean): SimpleType =
        SimpleKotlinType(constructor, arguments, nullable, attributes)

    fun flexibleType(lower: SimpleType, upper: SimpleType): UnwrappedType =
        if (lower == upper) lower else FlexibleType(lower, upper)
}

/** A storage-manager value computed once by its getter. */
class LazyValue(@JvmField val getter: () -> Any?) : Lazy<Any?> {
    private val cached = lazy(getter)
    override val value: Any? get() = cached.value
    override fun isInitialized() = cached.isInitialized()
}

/** A deferred operation run by invoke(). */
interface Invokable : () -> Any?

/** Computes a lazily stored value. */
interface Producer : () -> Any?
