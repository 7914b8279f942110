/*
 * Stands in for Kotlin's metadata/reflection runtime pieces around the descriptor model: the annotation loader
 * and argument constants (DvbSubtitleDecoder kind 2), Java annotations read through reflection, package views
 * with their fragments and scopes, the receivers of the flags property references, and the
 * reflected type used by PlaylistOperation. Called members only.
 */
package unnamed

import java.lang.reflect.Type

class SourceElement private constructor() {
    companion object {
        @JvmField
        val NO_SOURCE = SourceElement()
    }
}

/** Loads annotations of a module; annotations of the `ignored` classes are skipped. */
class AnnotationLoader(@JvmField val details: ModuleDescriptor, private val ignored: Set<ClassId> = emptySet()) {
    private val notFoundClasses = NotFoundClasses(details)
    fun isIgnored(classId: ClassId) = classId in ignored

    fun loadAnnotation(classId: ClassId, source: SourceElement, result: MutableList<Any?>): AnnotationArgumentVisitor =
        DvbSubtitleDecoder(this, ClassLookup.findOrCreateClass(details, classId, notFoundClasses), classId, result, source)
}

interface AnnotationArgumentVisitor {
    fun visit(name: Name, value: Any?)
    fun visitClassLiteral(name: Name, value: ClassLiteral)
    fun visitArray(name: Name): ArrayArgumentVisitor
    fun visitEnum(name: Name, enumClassId: ClassId, entryName: Name)
    fun visitAnnotation(classId: ClassId, name: Name): AnnotationArgumentVisitor
    fun visitEnd()
}

interface ArrayArgumentVisitor {
    fun visit(value: Any?)
    fun visitEnd()
}

/** Collects an array argument's elements and stores them under its name in the parent's arguments. */
class ArrayVisitor(private val loader: AnnotationLoader, private val name: Name, private val parent: DvbSubtitleDecoder) : ArrayArgumentVisitor {
    private val elements = ArrayList<ConstantValue>()
    override fun visit(value: Any?) {
        elements.add(ConstantFactory.create(loader.details, value) ?: ErrorValue("Unsupported annotation argument: $name"))
    }

    override fun visitEnd() {
        @Suppress("UNCHECKED_CAST")
        (parent.second as HashMap<Any?, Any?>)[name] = ConstantValue(elements)
    }
}

/** Visits a nested annotation and stores its record under its name in the parent's arguments. */
class NestedAnnotationVisitor(private val visitor: AnnotationArgumentVisitor, private val parent: DvbSubtitleDecoder, private val name: Name,
                              private val result: List<Any?>) : AnnotationArgumentVisitor by visitor {
    override fun visitEnd() {
        visitor.visitEnd()
        @Suppress("UNCHECKED_CAST")
        if (result.size == 1) (parent.second as HashMap<Any?, Any?>)[name] = ConstantValue(result[0])
    }
}

open class ArgumentValue(val value: Any?) {
    override fun toString() = value.toString()
}
typealias ConstantValue = ArgumentValue

class ErrorValue(message: String) : ArgumentValue(message)

class ClassLiteral(val classId: ClassId, val arrayDimensions: Int) {
    override fun toString() = "Array<".repeat(arrayDimensions) + classId + ">".repeat(arrayDimensions) + "::class"
}

class NormalClassValue(val literal: ClassLiteral) {
    override fun toString() = literal.toString()
}

class ClassLiteralConstant(value: NormalClassValue) : ArgumentValue(value)

class EnumConstant(enumClassId: ClassId, entryName: Name) : ArgumentValue("$enumClassId.$entryName")

object ConstantFactory {
    fun create(module: ModuleDescriptor, value: Any?): ConstantValue? =
        if (value is Number || value is String || value is Boolean || value is Char) ConstantValue(value) else null
}

class AnnotationRecord(val type: SimpleType, val arguments: Map<Any?, Any?>, source: SourceElement) {
    override fun toString() = "@$type" + arguments.entries.joinToString(", ", "(", ")")
}

object SpecialAnnotations {
    val WRAPPER = ClassId(QualifiedName("kotlin.jvm.internal"), QualifiedName("RepeatableContainer"))
}

// ---- Java annotations read through reflection

class ReflectAnnotation(@JvmField val annotation: Annotation) {
    /**
     * Arguments are sorted by method name. The library's reflection wrapper keeps the order of
     * declaredMethods.
     */
    fun getArguments() = annotation.annotationClass.java.declaredMethods.sortedBy { it.name }
        .mapTo(ArrayList()) { AnnotationArgument(SimpleName.identifier(it.name), it.invoke(annotation)) }
    override fun toString() = annotation.toString()
}

class AnnotationArgument(@JvmField val name: SimpleName?, val value: Any?)

class LazyJavaContext(@JvmField val components: Any)

class ResolverHolder(@JvmField var resolver: Any?)

class DeserializedResolver(val components: DeserializationComponents)

class JavaResolverComponents(@JvmField val module: ModuleDescriptor, @JvmField val resolverHolder: ResolverHolder,
                             @JvmField val deserializedResolver: DeserializedResolver)

class JavaClassWrapper(val javaClass: Class<*>)

/** Resolves Java classes to the module's classes. */
class ModuleClassResolver(private val module: ModuleDescriptor) {
    fun resolveClass(javaClass: JavaClassWrapper) = module.findClassifier(ReflectClassIds.classIdOf(javaClass.javaClass)) as? ClassDescriptor
}

class JavaAnnotationDescriptor(@JvmField val javaAnnotation: ReflectAnnotation, @JvmField val context: LazyJavaContext) {
    private val fqName = LazyValue(LazyJavaAnnotations(this, 0))
    fun getFqName() = fqName.value as QualifiedName?

    fun resolveArgument(argument: AnnotationArgument): ArgumentValue? {
        val value = argument.value
        val module = (context.components as JavaResolverComponents).module
        return when (value) {
            is Enum<*> -> EnumConstant(ReflectClassIds.classIdOf(value.declaringJavaClass), SimpleName.identifier(value.name))
            is Class<*> -> ClassLiteralConstant(NormalClassValue(ClassLiteral(ReflectClassIds.classIdOf(value), 0)))
            else -> ConstantFactory.create(module, value)
        }
    }
}

object ReflectClassIds {
    @JvmStatic
    fun classIdOf(javaClass: Class<*>): ClassIdentifier {
        val outer = javaClass.declaringClass
            ?: return ClassIdentifier(QualifiedName(javaClass.packageName), QualifiedName(javaClass.name.substringAfterLast('.')))
        val outerId = classIdOf(outer)
        return ClassIdentifier(outerId.packageFqName, QualifiedName("${outerId.relativeClassName}.${javaClass.simpleName}"))
    }
}

object JavaToKotlinMapper {
    /**
     * Only these classes are mapped. The library's Java-to-Kotlin class map also covers the
     * primitive wrappers, the mutable collection types and more.
     */
    private val KOTLIN = mapOf(
        "java.lang.Object" to "kotlin.Any", "java.lang.String" to "kotlin.String", "java.lang.CharSequence" to "kotlin.CharSequence",
        "java.lang.Throwable" to "kotlin.Throwable", "java.lang.Number" to "kotlin.Number", "java.lang.Comparable" to "kotlin.Comparable",
        "java.lang.Enum" to "kotlin.Enum", "java.lang.annotation.Annotation" to "kotlin.Annotation",
        "java.lang.Iterable" to "kotlin.collections.Iterable", "java.util.Collection" to "kotlin.collections.Collection",
        "java.util.List" to "kotlin.collections.List", "java.util.Set" to "kotlin.collections.Set", "java.util.Map" to "kotlin.collections.Map"
    )

    @JvmStatic
    fun mapJavaToKotlin(fqName: QualifiedName) = KOTLIN[fqName.text]?.let { QualifiedName(it) }?.let { ClassIdentifier(it.parent(), it.shortName()) }
}

object ClassLookup {
    @JvmStatic
    fun findOrCreateClass(module: ModuleDescriptor, classId: ClassId, notFoundClasses: NotFoundClasses) =
        module.findClassifier(classId) as? ClassDescriptor ?: notFoundClasses.getClass(classId, generateSequence(classId, OuterClassStep.INSTANCE).map { 0 }.toList())
}

object AnnotationNames {
    @JvmField
    val DEFAULT_MEMBER = SimpleName.identifier("value")
}

// ---- package views

interface MemberScope

class EmptyScope private constructor() : MemberScope {
    companion object {
        @JvmField
        val INSTANCE = EmptyScope()
    }
}

/** A scope listing the subpackages of a package. */
class SubpackagesScope(module: ModuleImpl, private val fqName: QualifiedName) : MemberScope {
    override fun toString() = "subpackages of $fqName"
}

class ChainedScope(private val debugName: String, val scopes: List<MemberScope>) : MemberScope {
    override fun toString() = debugName
}

object ScopeChains {
    @JvmStatic
    fun chain(scopes: List<MemberScope>, debugName: String): MemberScope {
        val real = scopes.filter { it != EmptyScope.INSTANCE }
        return if (real.isEmpty()) EmptyScope.INSTANCE else real.singleOrNull() ?: ChainedScope(debugName, real)
    }
}

class PackageFragment(val fqName: QualifiedName, private val scope: MemberScope) {
    fun getMemberScope() = scope
}

class FragmentProvider(private val fragments: List<PackageFragment>) {
    fun collectPackageFragments(fqName: QualifiedName, result: MutableList<Any?>) {
        fragments.filterTo(result) { it.fqName == fqName }
    }
}

object FragmentProviders {
    @JvmStatic
    fun isEmpty(provider: FragmentProvider, fqName: QualifiedName) = ArrayList<Any?>().also { provider.collectPackageFragments(fqName, it) }.isEmpty()
}

class ModuleImpl(name: SimpleName, fragments: List<PackageFragment> = emptyList()) : ModuleDescriptor(name) {
    @JvmField
    var valid = true

    @JvmField
    val packageFragmentProvider: Lazy<FragmentProvider> = lazy { FragmentProvider(fragments) }
    fun assertValid() {
        // The library throws InvalidModuleException, a subclass of IllegalStateException, with the
        // same message.
        if (!valid) throw IllegalStateException("Accessing invalid module descriptor $this")
    }
}

class PropertyRef(name: String)

class PackageViewDescriptor(@JvmField val module: ModuleImpl, @JvmField val fqName: QualifiedName) {
    @JvmField
    val fragmentsValue = LazyValue(LazyPackageScopes(this, 0))

    @JvmField
    val emptyValue = LazyValue(LazyPackageScopes(this, 1))

    companion object {
        @JvmField
        val PROPERTIES = arrayOf(PropertyRef("fragments"), PropertyRef("empty"))
    }
}

object StorageUtils {
    @JvmStatic
    fun getValue(value: LazyValue, property: PropertyRef) = value.value
}

// ---- property reference receivers and reflected types

class MetadataNode(@JvmField var flags: Int)

class FlagsHolder(@JvmField var flags: Int)

fun interface TypeSupplier {
    fun invoke(): Type?
}

class ReflectedType(@JvmField val javaTypeProvider: TypeSupplier?) {
    override fun toString() = javaTypeProvider?.invoke()?.typeName ?: "unknown type"
}

object ReflectionErrors {
    @JvmStatic
    fun fail(message: String, value: Any?): Nothing = throw IllegalStateException(message + value)
}
