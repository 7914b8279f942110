/*
 * Stands in for Kotlin's metadata/reflection descriptor and type model: names and class ids, type protos with
 * their name and type tables, module/built-in classes, not-found classes, type parameters, type aliases, simple,
 * flexible and error types, type attributes and annotation lists, function-type helpers. Used by the type
 * deserializer in DvbSubtitleDecoder (kinds 6 and 7). Called members only.
 */
package unnamed

class SimpleName private constructor(private val text: String) {
    fun asString() = text
    override fun toString() = text
    override fun equals(other: Any?) = other is SimpleName && other.text == text
    override fun hashCode() = text.hashCode()

    companion object {
        @JvmStatic
        fun identifier(name: String) = SimpleName(name)
    }
}
typealias Name = SimpleName

data class QualifiedName(val text: String) {
    @JvmField
    val unsafe: QualifiedName = this
    fun parent() = QualifiedName(text.substringBeforeLast('.', ""))
    fun shortName() = SimpleName.identifier(text.substringAfterLast('.'))
    override fun toString() = text
}

data class ClassIdentifier(val packageFqName: QualifiedName, val relativeClassName: QualifiedName, val isLocal: Boolean = false) {
    constructor(packageFqName: QualifiedName, name: SimpleName) : this(packageFqName, QualifiedName(name.asString()))

    fun toFqName() = if (packageFqName.text.isEmpty()) relativeClassName else QualifiedName("$packageFqName.$relativeClassName")
    fun outer() = relativeClassName.parent().takeIf { it.text.isNotEmpty() }?.let { ClassIdentifier(packageFqName, it, isLocal) }
    override fun toString() = packageFqName.text.replace('.', '/') + "/" + relativeClassName
}
typealias ClassId = ClassIdentifier

class OuterClassStep private constructor() : (ClassId) -> ClassId? {
    override fun invoke(classId: ClassId) = classId.outer()

    companion object {
        @JvmField
        val INSTANCE = OuterClassStep()
    }
}

/** Strings of the metadata; class names read "pkg/path/Outer.Inner", a leading '.' marks a local class. */
class NameResolver(private val strings: List<String>) {
    fun getString(id: Int) = strings[id]
}

object ClassIds {
    fun classId(resolver: NameResolver, id: Int): ClassId {
        val name = resolver.getString(id)
        val path = name.removePrefix(".")
        return ClassId(QualifiedName(path.substringBeforeLast('/', "").replace('/', '.')), QualifiedName(path.substringAfterLast('/')), name.startsWith("."))
    }
}

class TypeTable(private val types: List<ProtoType>) {
    fun type(id: Int) = types[id]
}

class ProtoTable

object MapFactory {
    fun create(): MutableMap<Any?, Any?> = LinkedHashMap()
}

/**
 * A type read from metadata. `flags` holds the presence bits (0x2 flexible capabilities id, 0x4/0x8 upper bound
 * inline/by id, 0x10 class name, 0x20 type parameter id, 0x40 type parameter name, 0x80 type alias name, 0x100/0x200
 * outer type inline/by id, 0x400/0x800 abbreviated type inline/by id); `typeFlags` bit 1 suspend, bit 2 definitely
 * not null. `annotations` are the type's annotations as loaded from its extension.
 */
class ProtoType(
    val flags: Int = 0,
    val className: Int = 0,
    val typeParameter: Int = 0,
    val typeParameterName: Int = 0,
    val typeAliasName: Int = 0,
    val arguments: List<ProtoArgument> = emptyList(),
    val nullable: Boolean = false,
    val typeFlags: Int = 0,
    val flexibleTypeCapabilitiesId: Int = 0,
    val flexibleUpperBound: ProtoType? = null,
    val flexibleUpperBoundId: Int = 0,
    val outerType: ProtoType? = null,
    val outerTypeId: Int = 0,
    val abbreviatedType: ProtoType? = null,
    val abbreviatedTypeId: Int = 0,
    val extensions: Set<Any> = emptySet(),
    val annotations: List<AnnotationRecord> = emptyList()
) {
    fun hasClassName() = (flags and 0x10) != 0
    fun hasExtension(extension: Any) = extension in extensions
}

enum class ProtoProjection { IN, OUT, INV, STAR }

/** `flags` bit 0x2: `type` is set, bit 0x4: `typeId` is set. */
class ProtoArgument(val projection: ProtoProjection = ProtoProjection.INV, val flags: Int = 0, val type: ProtoType? = null, val typeId: Int = 0) {
    override fun toString() = "argument $projection"
}

/** `position` is the index of the parameter's name in the string table. */
class ProtoTypeParameter(val id: Int, val position: Int)

object ProtoExtensions {
    val RAW = "raw"
}

enum class TypeFlags(private val bit: Int) {
    SUSPEND(1), DEFINITELY_NOT_NULL(2);

    fun get(flags: Int) = (flags and bit) != 0
}

class DeserializationContext(
    val components: DeserializationComponents,
    val nameResolver: NameResolver,
    val typeTable: TypeTable,
    val containingDeclaration: DeclarationDescriptor
)

class FlexibleTypeDeserializer(val kind: Int)

class DeserializationComponents(val moduleDescriptor: ModuleDescriptor, val flexibleTypeDeserializer: FlexibleTypeDeserializer = FlexibleTypeDeserializer(0)) {
    val storageManager = StorageManager()
    val localClassTracker: Any? = null
    @JvmField
    val notFoundClasses = NotFoundClasses(moduleDescriptor)
    val typeAttributeTranslators: List<*> = listOf("default")
}

class StorageManager {
    fun memoize(function: LookupFunction) = MemoizedLookup(function)
}

class MemoizedLookup(private val function: LookupFunction) {
    private val cache = HashMap<Int, Any?>()
    /**
     * A null result is not kept: Kotlin's getOrPut treats a stored null as missing, so a lookup
     * that finds nothing runs again on every call, whereas the library's nullable memoized
     * function caches null results too.
     */
    fun invoke(id: Int): Any? = cache.getOrPut(id) { function.lookup(id) }
}

/** Kind 0 finds a class by name id, kind 1 a type alias; as a function (kind 2) it steps to a type's outer type. */
class LookupFunction(private val kind: Int, private val deserializer: DvbSubtitleDecoder) : (ProtoType) -> ProtoType? {
    private val context get() = deserializer.first as DeserializationContext
    override fun invoke(proto: ProtoType) = Support.outerType(proto, context.typeTable)
    fun lookup(id: Int): Classifier? {
        val found = context.components.moduleDescriptor.findClassifier(ClassIds.classId(context.nameResolver, id))
        return if (kind == 0) found as? ClassDescriptor else found as? DeserializedTypeAlias
    }
}

class NotFoundClasses(private val module: ModuleDescriptor) {
    private val classes = HashMap<Pair<ClassId, List<Int>>, ClassDescriptor>()
    /**
     * All counts are summed into one flat parameter list on a single descriptor. The library's
     * NotFoundClasses instead builds a chain of outer class descriptors, with each count giving
     * one level its own type parameters.
     */
    fun getClass(classId: ClassId, counts: List<Int>) =
        classes.getOrPut(classId to counts) { ClassDescriptor(classId, module.builtIns(), counts.sum()) }
}

interface DeclarationDescriptor

interface DeclarationContainer : DeclarationDescriptor {
    val fqName: QualifiedName
}

open class ModuleDescriptor(private val name: SimpleName, private val builtIns: BuiltIns = BuiltIns()) {
    /** The module's own classes and type aliases. */
    @JvmField
    val classifiers = LinkedHashMap<ClassId, Classifier>()
    fun builtIns() = builtIns
    fun getBuiltIns() = builtIns
    fun getName() = name
    fun findClassifier(classId: ClassId): Classifier? =
        classifiers[classId] ?: if (classId.isLocal) null else builtIns.getClassByFqName(classId.toFqName())
    override fun toString() = name.toString()
}

abstract class Classifier(private val name: SimpleName) : DeclarationDescriptor {
    abstract fun typeConstructor(): TypeConstructor
    fun getName() = name
}

class TypeConstructor(private val classifier: Classifier, private val parameters: List<TypeParameter>, private val builtIns: BuiltIns) {
    fun declaration() = classifier
    fun getParameters() = parameters
    fun builtIns() = builtIns
    override fun toString() = if (classifier is ErrorClass) classifier.toString() else classifier.getName().asString()
}

open class ClassDescriptor(val classId: ClassId, builtIns: BuiltIns, parameterCount: Int) : Classifier(classId.relativeClassName.shortName()), DeclarationContainer {
    private val parameters = List(parameterCount) { TypeParameter(SimpleName.identifier("T$it"), builtIns) }
    private val constructor = TypeConstructor(this, parameters, builtIns)
    override fun typeConstructor() = constructor
    fun defaultType(): SimpleType = Builders.simpleType(TypeAttributes.EMPTY, constructor, parameters.map { ProjectionImpl(it.defaultType()) }, false)
    fun getDefaultType() = defaultType()
    override val fqName get() = classId.toFqName()
    override fun toString() = fqName.toString()
}

class ErrorClass(private val text: String, builtIns: BuiltIns) : ClassDescriptor(ClassId(QualifiedName(""), QualifiedName("<ERROR CLASS>")), builtIns, 0) {
    override fun toString() = text
}

open class TypeParameter(name: SimpleName, private val builtIns: BuiltIns) : Classifier(name) {
    private val constructor = TypeConstructor(this, emptyList(), builtIns)
    override fun typeConstructor() = constructor
    fun original() = this
    fun defaultType() = Builders.simpleType(TypeAttributes.EMPTY, constructor, emptyList(), false)
    /**
     * Every type parameter here is bounded by kotlin.Any?, whatever its declaration says. The
     * library's parameters carry their declared upper bounds.
     */
    fun upperBound() = builtIns.nullableAny()
    override fun toString() = getName().asString()
}

/**
 * Only the name is taken from the proto; the id and index are ignored. The library's deserialized
 * type parameter also reads variance, reification and upper bounds from the proto.
 */
class DeserializedTypeParameter(context: DeserializationContext, proto: ProtoTypeParameter, index: Int) :
    TypeParameter(SimpleName.identifier(context.nameResolver.getString(proto.position)), context.components.moduleDescriptor.builtIns())

/** A type alias whose underlying type is built over its own type parameters. */
class DeserializedTypeAlias(name: SimpleName, builtIns: BuiltIns, parameterNames: List<String>, underlying: (List<TypeParameter>) -> SimpleType) : Classifier(name) {
    private val parameters = parameterNames.map { TypeParameter(SimpleName.identifier(it), builtIns) }
    val expandedType = underlying(parameters)
    val aliasConstructor = TypeConstructor(this, parameters, builtIns)
    override fun typeConstructor() = aliasConstructor
}

class TypeAliasExpansion(parent: TypeAliasExpansion?, val descriptor: DeserializedTypeAlias, arguments: List<TypeArgument>, val mapping: Map<TypeParameter, TypeArgument>)

class TypeAliasExpander {
    /**
     * Depth and withAbbreviation are ignored, so the result never records the alias as its
     * abbreviation and nothing limits recursion. Substitution only swaps parameter types and
     * merges nullability; it does not combine projections as the library's expander does.
     */
    fun expand(expansion: TypeAliasExpansion, attributes: TypeAttributes, nullable: Boolean, depth: Int, withAbbreviation: Boolean): SimpleType {
        val expanded = substitute(expansion.descriptor.expandedType, expansion.mapping)
        return (if (nullable) expanded.withNullability(true) else expanded).withAttributes(attributes)
    }

    private fun substitute(type: SimpleType, mapping: Map<TypeParameter, TypeArgument>): SimpleType {
        val replacement = mapping[type.constructor().declaration()]
        if (replacement != null) {
            val replaced = replacement.type() as SimpleType
            return replaced.withNullability(replaced.nullable || type.nullable)
        }
        return type.copy(arguments = type.arguments.map { if (it.isStar) it else ProjectionImpl(substitute(it.type() as SimpleType, mapping), it.variance) })
    }
}

class BuiltIns {
    private val classes = HashMap<QualifiedName, ClassDescriptor>()

    fun getClassByFqName(fqName: QualifiedName): ClassDescriptor? = classes[fqName] ?: run {
        val name = fqName.text
        val arity = Regex("kotlin\\.(coroutines\\.Suspend)?Function(\\d+)").matchEntire(name)?.groupValues?.get(2)?.toInt()
        // Any name directly in kotlin, kotlin.annotation or kotlin.jvm gets a class here, with no
        // type parameters unless it is listed in GENERIC. The library's built-ins know only the
        // classes they actually declare.
        val count = if (arity != null) arity + 1 else GENERIC[name] ?: if (fqName.parent().text in PACKAGES) 0 else return null
        ClassDescriptor(ClassId(fqName.parent(), fqName.shortName()), this, count).also { classes[fqName] = it }
    }

    fun suspendFunction(arity: Int) = getClassByFqName(QualifiedName("kotlin.coroutines.SuspendFunction$arity"))!!
    fun nullableAny() = getClassByFqName(QualifiedName("kotlin.Any"))!!.defaultType().withNullability(true)

    private companion object {
        val GENERIC = mapOf(
            "kotlin.Array" to 1, "kotlin.Comparable" to 1, "kotlin.Enum" to 1, "kotlin.coroutines.Continuation" to 1,
            "kotlin.collections.Iterable" to 1, "kotlin.collections.Collection" to 1, "kotlin.collections.List" to 1,
            "kotlin.collections.Set" to 1, "kotlin.collections.Map" to 2, "kotlin.collections.MutableList" to 1,
            "kotlin.collections.MutableMap" to 2
        )
        val PACKAGES = setOf("kotlin", "kotlin.annotation", "kotlin.jvm")
    }
}

abstract class KotlinType {
    abstract fun constructor(): TypeConstructor
    abstract fun argumentsList(): List<TypeArgument>
    abstract fun isMarkedNullable(): Boolean
    abstract fun getAnnotations(): AnnotationList
}

abstract class UnwrappedType : KotlinType()

data class SimpleKotlinType(
    val typeConstructor: TypeConstructor,
    val arguments: List<TypeArgument>,
    val nullable: Boolean,
    val attributes: TypeAttributes,
    val definitelyNotNull: Boolean = false,
    val abbreviation: SimpleKotlinType? = null,
    val errorText: String? = null
) : UnwrappedType() {
    override fun constructor() = typeConstructor
    override fun argumentsList() = arguments
    override fun isMarkedNullable() = nullable
    override fun getAnnotations(): AnnotationList =
        CompositeAnnotationList(0, attributes.filterIsInstance<AnnotationsAttribute>().flatMap { it.annotations })
    fun withNullability(nullable: Boolean) = copy(nullable = nullable)
    fun withAttributes(attributes: TypeAttributes) = copy(attributes = attributes)
    override fun toString() = errorText ?: (typeConstructor.toString() + (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">")) +
        (if (nullable) "?" else "") + (if (definitelyNotNull) " & Any" else ""))
}
typealias SimpleType = SimpleKotlinType

open class FlexibleType(val lower: SimpleType, val upper: SimpleType) : UnwrappedType() {
    override fun constructor() = lower.constructor()
    override fun argumentsList() = lower.arguments
    override fun isMarkedNullable() = lower.nullable
    override fun getAnnotations() = lower.getAnnotations()
    override fun toString() = "($lower..$upper)"
}

class RawFlexibleType(lower: SimpleType, upper: SimpleType, kind: Int) : FlexibleType(lower, upper) {
    override fun toString() = "raw ($lower..$upper)"
}

class SubtypeChecker private constructor() {
    fun check(lower: SimpleType, upper: SimpleType) =
        require(!lower.nullable || upper.nullable) { "Lower bound $lower of a flexible type must be a subtype of its upper bound $upper" }

    companion object {
        @JvmField
        val INSTANCE = SubtypeChecker()
    }
}

enum class VarianceKind(val label: String) { IN_VARIANCE("in "), OUT_VARIANCE("out "), INVARIANT("") }

open class TypeArgument(private val type: KotlinType, val variance: VarianceKind, val isStar: Boolean) {
    fun type() = type
    override fun toString() = if (isStar) "*" else variance.label + type
}

class ProjectionImpl(type: KotlinType, variance: VarianceKind = VarianceKind.INVARIANT, isStar: Boolean = false) : TypeArgument(type, variance, isStar) {
    constructor(parameter: TypeParameter) : this(parameter.upperBound(), VarianceKind.OUT_VARIANCE, true)
}

class AbsentStarProjection(builtIns: BuiltIns) : TypeArgument(builtIns.nullableAny(), VarianceKind.OUT_VARIANCE, true)

enum class ErrorTypeKind(val message: String) {
    UNKNOWN_TYPE("Unknown type"),
    CANNOT_LOAD_DESERIALIZE_TYPE_PARAMETER("Unknown type parameter %s in %s"),
    CANNOT_LOAD_DESERIALIZE_TYPE_PARAMETER_BY_NAME("Unknown type parameter %s in %s"),
    TYPE_FOR_ERROR_TYPE_CONSTRUCTOR("%s"),
    NO_RECORDED_TYPE("No type recorded for %s"),
    INCONSISTENT_SUSPEND_FUNCTION("Inconsistent suspend function type"),
    ERROR_FLEXIBLE_TYPE("Unknown flexible type %s (lower = %s, upper = %s)"),
    NOT_FOUND_FQNAME_FOR_JAVA_ANNOTATION("No qualified name for annotation %s")
}
typealias ErrorKind = ErrorTypeKind

object ErrorTypes {
    private val builtIns = BuiltIns()

    @JvmStatic
    fun errorTypeConstructor(kind: ErrorKind, vararg args: String) = ErrorClass(kind.message.format(*args), builtIns).typeConstructor()

    @JvmStatic
    fun errorType(kind: ErrorKind, arguments: List<TypeArgument>, constructor: TypeConstructor, vararg args: String) =
        SimpleKotlinType(constructor, arguments, false, TypeAttributes.EMPTY, errorText = "[Error type: " + kind.message.format(*args) + "]")

    @JvmStatic
    fun createErrorType(kind: ErrorKind, vararg args: String) = errorType(kind, emptyList(), errorTypeConstructor(kind, *args), *args)

    fun isError(classifier: Classifier?) = classifier is ErrorClass
}

class TypeAttributes private constructor(private val items: List<Any?>) : Iterable<Any?> by items {
    companion object {
        @JvmField
        val EMPTY = TypeAttributes(emptyList())
        fun create(items: List<Any?>) = if (items.isEmpty()) EMPTY else TypeAttributes(items)
    }
}

class AnnotationsAttribute(val annotations: AnnotationList)

open class AnnotationList(loader: () -> List<AnnotationRecord>) : AbstractList<AnnotationRecord>() {
    private val items by lazy(loader)
    override val size get() = items.size
    override fun get(index: Int) = items[index]
}

class LazyAnnotationList(storage: StorageManager, loader: TypeAnnotationLoader) : AnnotationList(loader)

class CompositeAnnotationList(kind: Int, parts: List<AnnotationRecord>) : AnnotationList({ parts })

object AnnotationLists {
    val EMPTY = AnnotationList { emptyList() }
}

/** Loads the annotations recorded on a type proto. */
class TypeAnnotationLoader(deserializer: DvbSubtitleDecoder, private val proto: ProtoType, kind: Int, flag: Boolean) : () -> List<AnnotationRecord> {
    /**
     * The deserializer, kind and flag are ignored, and the proto's stored list is returned as is.
     * The library loads these annotations through its annotation loader instead.
     */
    override fun invoke() = proto.annotations
}

object TypeUtils {
    fun isNullable(type: KotlinType) = type.isMarkedNullable()
}

object Nullability {
    fun definitelyNotNull(type: SimpleType, useCorrected: Boolean): SimpleType? =
        if (type.constructor().declaration() is TypeParameter) type.copy(nullable = false, definitelyNotNull = true) else null
}

object BuiltInsLookup {
    fun builtInsOf(type: KotlinType) = type.constructor().builtIns()
}

object FunctionClassNames {
    const val KIND = "kotlin.Function"
}

object StandardClassNames {
    val CONTINUATION = QualifiedName("kotlin.coroutines.Continuation")
}

object LegacyClassNames {
    val CONTINUATION = QualifiedName("kotlin.coroutines.experimental.Continuation")
}

object ReleaseNames {
    val COROUTINES = QualifiedName("kotlin.coroutines")
}

object DescriptorNames {
    fun nameOf(classifier: Classifier) = (classifier as? ClassDescriptor)?.fqName
    fun ownerNameOf(owner: DeclarationContainer) = owner.fqName.parent()
}

object FunctionTypes {
    private fun annotation(type: SimpleType, fqName: String) = type.getAnnotations().firstOrNull { it.type.constructor().declaration().toString() == fqName }
    private fun hasReceiver(type: SimpleType) = annotation(type, "kotlin.ExtensionFunctionType") != null

    /** Context receivers lead the arguments; their count is the `count` argument of ContextFunctionTypeParams. */
    private fun contextCount(type: SimpleType) =
        (annotation(type, "kotlin.ContextFunctionTypeParams")?.arguments?.get(Name.identifier("count")) as ConstantValue?)?.value as Int? ?: 0

    /** "kotlin.Function" or "kotlin.coroutines.SuspendFunction" for function classes, else null. */
    fun kindOf(classifier: Classifier) =
        Regex("(kotlin\\.(coroutines\\.Suspend)?Function)\\d+").matchEntire(classifier.toString())?.groupValues?.get(1)

    fun receiverTypeOf(type: SimpleType) = if (hasReceiver(type)) type.arguments[contextCount(type)].type() else null
    fun contextReceiversOf(type: SimpleType) = type.arguments.take(contextCount(type)).map { it.type() }
    fun argumentsOf(type: SimpleType) = type.arguments.drop(contextCount(type) + if (hasReceiver(type)) 1 else 0).dropLast(1)

    fun create(builtIns: BuiltIns, annotations: AnnotationList, receiver: KotlinType?, contextReceivers: List<KotlinType>,
               parameters: List<KotlinType>, returnType: KotlinType, suspend: Boolean): SimpleType {
        val types = contextReceivers + listOfNotNull(receiver) + parameters + returnType
        val arity = types.size - 1
        val descriptor = if (suspend) builtIns.suspendFunction(arity) else builtIns.getClassByFqName(QualifiedName("kotlin.Function$arity"))!!
        val attributes = TypeAttributes.create(if (annotations.isEmpty()) emptyList() else listOf(AnnotationsAttribute(annotations)))
        return Builders.simpleType(attributes, descriptor.typeConstructor(), types.map { ProjectionImpl(it) }, false)
    }
}
