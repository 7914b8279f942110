// Stand-in for the bundled libraries' shared helpers: an immutable list (FrozenList, also seen as FixedList)
// with its builder, and the grab-bag `Support` object.
package unnamed

import android.util.Log

open class FrozenList<E>(items: Collection<E>) : AbstractList<E>() {
    private val items: List<E> = ArrayList(items)
    override val size: Int get() = items.size
    override fun get(index: Int): E = items[index]

    companion object {
        @JvmField val EMPTY: FrozenList<Nothing> = FrozenList(emptyList())
        @JvmStatic fun <E> builder(): FrozenListBuilder<E> = FrozenListBuilder()
    }
}

class FrozenListBuilder<E> {
    private val items = ArrayList<E>()
    fun add(item: E): FrozenListBuilder<E> = apply { items.add(item) }
    fun build(): FrozenArrayList<E> = FrozenArrayList(items)
}

class FrozenArrayList<E>(items: Collection<E>) : FrozenList<E>(items)

// Keys are unique: build(true) refuses a repeated key, build(false) keeps the last value.
class FrozenMapBuilder(capacity: Int) {
    private val entries = ArrayList<Pair<Any?, Any?>>(capacity)
    fun put(key: Any?, value: Any?): FrozenMapBuilder = apply { entries.add(key to value) }
    fun build(throwOnDuplicate: Boolean): Map<Any?, Any?> = LinkedHashMap<Any?, Any?>().also { m ->
        for ((k, v) in entries) {
            require(!throwOnDuplicate || !m.containsKey(k)) { "Multiple entries with same key: $k" }
            m[k] = v
        }
    }
}

typealias FixedList<E> = FrozenList<E>

object Support {
    @JvmStatic fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
    fun outerType(proto: ProtoType, typeTable: TypeTable): ProtoType? =
        if ((proto.flags and 0x100) != 0) proto.outerType else if ((proto.flags and 0x200) != 0) typeTable.type(proto.outerTypeId) else null
}
