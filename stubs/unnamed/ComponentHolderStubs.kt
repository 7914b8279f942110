// Stand-in for the component-holder library pieces used by kind 3 of DvbSubtitleDecoder: providers, factories,
// deferred (computed-once) values and the field initializer that fills the holder's deferred field.
package unnamed

/** Hands out an existing component. */
fun interface ComponentProvider {
    fun get(): Any?
}

/** Makes a new component each time it is asked. */
fun interface ComponentFactory {
    fun create(): Any?
}

object Deferreds {
    /** A value computed once, on first use; `id` numbers the deferred field at its call site. */
    @JvmStatic fun <T> create(id: Int, initializer: () -> T): Lazy<T> = lazy(initializer)
}

/** Computes a deferred field of `owner`, chosen by kind. */
class FieldInitializer(val kind: Int, val owner: Any) : () -> Any? {
    override fun invoke(): Any? {
        val holder = owner as DvbSubtitleDecoder
        // kind 14: the holder's components, the providers' instances followed by the factories' products
        return listOf(holder.first, holder.second, holder.third, holder.fourth).map { (it as ComponentProvider).get() } +
            listOf(holder.fifth, holder.sixth).map { (it as ComponentFactory).create() }
    }
}
