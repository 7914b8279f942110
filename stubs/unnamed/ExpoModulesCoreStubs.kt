/*
 * Stand-in for Expo modules core: the Module base, the ModuleDefinition DSL, the AppContext with its
 * module registry, services and coroutine runtime, calls by module and function name with JS-like
 * arguments, module events, and record introspection/conversion.
 */
package unnamed

import android.content.Context
import expo.modules.audio.AudioStreamFileRecordingOptions
import expo.modules.audio.AudioStreamFileRecordingResult
import expo.modules.audio.AudioStreamFileRecordingStartResult
import expo.modules.imagemanipulator.ImageLoadOptions
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Enumerable
import java.net.URL
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

abstract class Module {
    internal var attachedContext: AppContext? = null

    fun appContext(): AppContext = attachedContext ?: throw IllegalStateException("Module is not attached to an AppContext")

    fun requireContext(): Context = appContext().context

    fun getRuntime(): Runtime = appContext().runtime

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext().emit(this, name, body)

    /**
     * A module that does not override this gets its class's simple name and no functions. In Expo
     * modules core, definition is abstract, so every module must supply one.
     */
    open fun definition(): ModuleDefinitionData = ModuleDefinition { Name(this@Module.javaClass.simpleName) }
}

class Runtime(@JvmField val scope: CoroutineScope)

class ModuleFunction(val types: List<KType>, val suspending: Boolean, val body: suspend (Array<Any?>) -> Any?)

class ModuleDefinitionData(
    val name: String,
    val events: Set<String>,
    val functions: Map<String, ModuleFunction>,
    val onDestroy: (() -> Unit)?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
    val builder = ModuleDefinitionBuilder().apply(block)
    return ModuleDefinitionData(builder.name, builder.events, builder.functions, builder.onDestroy)
}

class ModuleDefinitionBuilder {
    var name = ""
    val events = LinkedHashSet<String>()
    val functions = LinkedHashMap<String, ModuleFunction>()
    var onDestroy: (() -> Unit)? = null

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events.addAll(names)
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = ModuleFunction(emptyList(), false) { body() }
    }

    inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = ModuleFunction(listOf(typeOf<P0>()), false) { body(it[0] as P0) }
    }
}

class AsyncFunctionBuilder(val owner: ModuleDefinitionBuilder, val name: String) {
    inline infix fun <R, reified P0, reified P1, reified P2> Coroutine(crossinline body: suspend (P0, P1, P2) -> R) {
        owner.functions[name] = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) {
            body(it[0] as P0, it[1] as P1, it[2] as P2)
        }
    }
}

class ModuleHolder(val module: Module, val definition: ModuleDefinitionData) {
    fun destroy() {
        definition.onDestroy?.invoke()
    }
}

class ModuleRegistry {
    val holders = LinkedHashMap<String, ModuleHolder>()
}

class Services {
    val registry = LinkedHashMap<Class<*>, Any>()
}

/** Receives (module name, event name, body) for every declared event a module sends. */
fun interface ModuleEventListener {
    fun onEvent(module: String, event: String, body: Map<String, Any?>?)
}

class AppContext(val context: Context, modules: List<Module>) {
    val registry = ModuleRegistry()
    val services = Services()
    val runtime = Runtime(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    var eventListener: ModuleEventListener? = null

    init {
        services.registry[expo.modules.interfaces.imageloader.ImageLoaderInterface::class.java] = expo.modules.imageloader.ImageLoader(context)
        for (module in modules) {
            module.attachedContext = this
            val definition = module.definition()
            registry.holders[definition.name] = ModuleHolder(module, definition)
        }
    }

    /**
     * Calls [function] of [module] with a JSON array of JS arguments. Plain functions run on the
     * calling thread, Coroutine functions in the runtime scope; the Deferred holds the JS-ready
     * result or the rejection.
     */
    fun call(module: String, function: String, argsJson: String = "[]"): Deferred<Any?> {
        val result = CompletableDeferred<Any?>()
        try {
            val fn = registry.holders[module]?.definition?.functions?.get(function)
                ?: throw NoSuchElementException("No function $module.$function")
            val js = JSValues.parse(argsJson)
            // Extra JS arguments are dropped and missing ones read as null, so only a missing
            // non-optional parameter fails. Expo modules core rejects any call whose argument
            // count is outside the declared range.
            val args = Array(fn.types.size) { JSValues.convert(js.getOrNull(it), fn.types[it]) }
            if (fn.suspending) {
                return runtime.scope.async { JSValues.toJs(fn.body(args)) }
            }
            // A plain function finishes before call returns, so its Deferred is already complete.
            // Expo modules core runs async functions on its module queue and settles a JS promise.
            val value = kotlinx.coroutines.runBlocking { fn.body(args) }
            result.complete(JSValues.toJs(value))
        } catch (e: Throwable) {
            result.completeExceptionally(e)
        }
        return result
    }

    fun emit(module: Module, event: String, body: Map<String, Any?>?) {
        val definition = registry.holders.values.first { it.module === module }.definition
        if (event in definition.events) {
            eventListener?.onEvent(definition.name, event, JSValues.toJs(body) as Map<String, Any?>?)
        }
    }
}

interface Introspectable {
    val introspectionData: IntrospectionData
}

/** Describes a record type: its @Field members, keyed by their names. */
class IntrospectionData(val type: Class<*>) {
    val fields: Map<String, java.lang.reflect.Field> by lazy {
        type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.associateBy { field ->
            field.isAccessible = true
            field.name
        }
    }
}

object RecordingOptionsIntrospection {
    val data = IntrospectionData(AudioStreamFileRecordingOptions::class.java)
}

object RecordingResultIntrospection {
    val data = IntrospectionData(AudioStreamFileRecordingResult::class.java)
}

object RecordingStartResultIntrospection {
    val data = IntrospectionData(AudioStreamFileRecordingStartResult::class.java)
}

object ImageLoadOptionsIntrospection {
    val data = IntrospectionData(ImageLoadOptions::class.java)
}

/** Converts between JS-like values (from JSON) and the Kotlin types that module functions declare. */
object JSValues {
    fun parse(json: String): List<Any?> = unwrap(JSONArray(json)) as List<Any?>

    private fun unwrap(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
        is JSONArray -> List(value.length()) { unwrap(value.get(it)) }
        else -> value
    }

    fun convert(value: Any?, type: KType): Any? =
        convert(value, (type.classifier as KClass<*>).java, type.isMarkedNullable)

    fun convert(value: Any?, type: Class<*>, nullable: Boolean): Any? {
        if (value == null) {
            if (nullable) return null
            throw IllegalArgumentException("Cannot convert null to non-optional " + type.name)
        }
        return when {
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
            type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
            type == URL::class.java -> URL(value as String)
            // Each constant is matched through a getValue method, so an enum without one throws
            // NoSuchMethodException. Expo modules core matches such an enum by its constant name.
            type.isEnum -> type.enumConstants.first { enumValue(it) == value }
            Record::class.java.isAssignableFrom(type) && value is Map<*, *> -> fill(type, value)
            type.isPrimitive || type.isInstance(value) -> value
            else -> throw IllegalArgumentException("Cannot convert " + value + " to " + type.name)
        }
    }

    private fun enumValue(constant: Any): Any = constant.javaClass.getMethod("getValue").invoke(constant)

    private fun data(type: Class<*>, record: Any?) =
        (record as? Introspectable)?.introspectionData ?: IntrospectionData(type)

    /** A new record of [type] with each present key set; absent keys keep the declared defaults. */
    fun fill(type: Class<*>, map: Map<*, *>): Record {
        // The record must have a no-argument constructor, so a data class with required
        // parameters, such as ImageSource, fails here. Expo modules core can create such records
        // without one.
        val constructor = type.getDeclaredConstructor().apply { isAccessible = true }
        val record = constructor.newInstance() as Record
        for ((key, field) in data(type, record).fields) {
            if (map.containsKey(key)) {
                field.set(record, convert(map[key], field.type, !field.type.isPrimitive))
            }
        }
        return record
    }

    fun toJs(value: Any?): Any? = when (value) {
        is Record -> data(value.javaClass, value).fields.mapValues { toJs(it.value.get(value)) }
        is Enumerable -> enumValue(value)
        is Map<*, *> -> value.entries.associate { it.key.toString() to toJs(it.value) }
        is URL -> value.toString()
        is Unit -> null
        else -> value
    }
}
