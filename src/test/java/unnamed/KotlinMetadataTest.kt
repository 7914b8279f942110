/*
 * Checks how protobuf-style type records become Kotlin types and annotations. Index-based ids in
 * ProtoType, ProtoArgument and ProtoTypeParameter are resolved through a shared string table and a
 * test module that holds the built-in classes. Other tests cover Java annotations read by
 * reflection, package views built from fragments, flag property references and Java generic
 * arguments. Most assertions compare the rendered text of the result.
 */
package unnamed

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

enum class Mode { FAST }

annotation class Tag

/**
 * Runtime retention lets getAnnotation find Marker on Annotated through reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class Marker(val count: Int, val mode: Mode, val type: KClass<*>, val tag: Tag)

@Marker(3, Mode.FAST, String::class, Tag())
class Annotated

class KotlinMetadataTest {
    /**
     * A string table read by position: 0 List, 1 String, 2 Map, 3 a class the module lacks, 4 "T",
     * 5 Function2, 6 Continuation, 7 Any, 8 the platform-type marker, 9 "U", 10 the alias
     * test/Strings.
     */
    private val strings = listOf(
        "kotlin/collections/List", "kotlin/String", "kotlin/collections/Map", "test/NoSuch", "T",
        "kotlin/Function2", "kotlin/coroutines/Continuation", "kotlin/Any", "kotlin.jvm.PlatformType", "U", "test/Strings"
    )
    private val module = ModuleImpl(Name.identifier("<test>"))
    private val owner = ClassDescriptor(ClassId(QualifiedName("test"), QualifiedName("Owner")), module.builtIns(), 0)
    private val context = DeserializationContext(DeserializationComponents(module), NameResolver(strings), TypeTable(emptyList()), owner)

    /**
     * Builds a class type whose className is an index into strings; flags 0x10 is the value every
     * class type here uses.
     */
    private fun cls(id: Int, vararg arguments: ProtoArgument, nullable: Boolean = false, typeFlags: Int = 0) =
        ProtoType(flags = 0x10, className = id, arguments = arguments.toList(), nullable = nullable, typeFlags = typeFlags)

    private fun arg(type: ProtoType, projection: ProtoProjection = ProtoProjection.INV) = ProtoArgument(projection, 2, type)
    /**
     * Splits at the last dot, so "test.Ann" gives package "test" and class "Ann".
     */
    private fun id(text: String) = ClassId(QualifiedName(text.substringBeforeLast('.')), QualifiedName(text.substringAfterLast('.')))

    /**
     * Read only through reflection in resolvesJavaTypeArguments, for its generic parameter type
     * with in and out variance.
     */
    @Suppress("unused")
    fun sample(map: MutableMap<in Int, out Number>) {
    }

    @Test
    fun deserializesTypesFromProtos() {
        // The parent scope maps type parameter id 0 to name index 4, "T"; the inner scope maps id
        // 1 to index 9, "U".
        val parent = DvbSubtitleDecoder(context, null, listOf(ProtoTypeParameter(0, 4)), "Outer", "test.Owner")
        val deserializer = DvbSubtitleDecoder(context, parent, listOf(ProtoTypeParameter(1, 9)), "Inner", "test.Owner")
        fun show(proto: ProtoType) = deserializer.type(proto).toString()
        val string = cls(1)
        assertEquals("List<String>?", show(cls(0, arg(string), nullable = true)))
        // An IN projection prints as "in", and a STAR argument prints as "*".
        assertEquals("Map<in String, *>", show(cls(2, arg(string, ProtoProjection.IN), ProtoArgument(ProtoProjection.STAR))))
        // An unresolvable class index still yields a named type, with a declaration in test and
        // one parameter per supplied argument.
        val missing = deserializer.type(cls(3, arg(string)))
        assertEquals("NoSuch<String>", missing.toString())
        assertEquals("test.NoSuch", missing.constructor().declaration().toString())
        assertEquals(1, missing.constructor().getParameters().size)
        assertEquals("[Error type: Unknown type]", show(ProtoType()))
        // Id 7 is in neither scope, so the error text names the owner. Id 0 is found in the parent
        // scope and prints as T.
        assertEquals("[Error type: Unknown type parameter 7 in test.Owner]", show(ProtoType(flags = 0x20, typeParameter = 7)))
        assertEquals("T", show(ProtoType(flags = 0x20, typeParameter = 0)))
        assertEquals("U", show(ProtoType(flags = 0x40, typeParameterName = 9)))
        // typeFlags 2 makes the parameter definitely non-null, printed "T & Any".
        assertEquals("T & Any", show(ProtoType(flags = 0x20, typeParameter = 0, typeFlags = 2)))
        // A flexible type uses String as its lower bound and the nullable String given as its
        // upper bound.
        assertEquals("(String..String?)", show(ProtoType(flags = 0x16, className = 1, flexibleTypeCapabilitiesId = 8, flexibleUpperBound = cls(1, nullable = true))))
        // Function2<String, Continuation<String>, Any?> with typeFlags 1 becomes
        // SuspendFunction1<String, String>. The continuation's argument becomes the return type
        // and the arity drops by one.
        val suspend = cls(5, arg(string), arg(cls(6, arg(string))), arg(cls(7, nullable = true)), typeFlags = 1)
        assertEquals("SuspendFunction1<String, String>", show(suspend))
        val list = module.builtIns().getClassByFqName(QualifiedName("kotlin.collections.List"))!!.typeConstructor()
        // Registers test.Strings as an alias whose one parameter E expands to List<E>.
        module.classifiers[id("test.Strings")] = DeserializedTypeAlias(Name.identifier("Strings"), module.builtIns(), listOf("E")) {
            Builders.simpleType(TypeAttributes.EMPTY, list, listOf(ProjectionImpl(it[0].defaultType())), false)
        }
        // Flags 0x80 refers to the alias by name index 10; the type is expanded to List<String>?
        // with the nullable mark kept.
        val alias = ProtoType(flags = 0x80, typeAliasName = 10, arguments = listOf(arg(string)), nullable = true)
        assertEquals("List<String>?", show(alias))
        // A List type with abbreviatedType set keeps the alias form as its abbreviation.
        val abbreviated = deserializer.type(ProtoType(flags = 0x410, className = 0, arguments = listOf(arg(string)), abbreviatedType = alias))
        assertEquals("Strings<String>?", (abbreviated as SimpleType).abbreviation.toString())
        assertEquals("Inner. Child of Outer", deserializer.toString())
    }

    @Test
    fun mapsTypeParameterIdsThroughNestedScopes() {
        val root = DvbSubtitleDecoder(NameResolver(strings), TypeTable(emptyList()), ProtoTable(), null, emptyList<Any>())
        // Lookups in nested scopes fall through to the outer scope: name index 4 comes from the
        // first child, 9 from the second, and an unknown 1 gives null.
        val inner = root.childScope(listOf(ProtoTypeParameter(10, 4))).childScope(listOf(ProtoTypeParameter(11, 9)))
        assertEquals(10, inner.mappedId(4))
        assertEquals(11, inner.mappedId(9))
        assertNull(inner.mappedId(1))
    }

    @Test
    fun collectsAnnotationArgumentsAndSkipsIgnoredContainers() {
        val ignored = id("test.Ignored")
        val loader = AnnotationLoader(module, setOf(ignored))
        val result = ArrayList<Any?>()
        // The visitor gathers each argument and adds one AnnotationRecord to result when visitEnd
        // is called.
        val visitor = loader.loadAnnotation(id("test.Ann"), SourceElement.NO_SOURCE, result)
        visitor.visit(Name.identifier("n"), 3)
        visitor.visitEnum(Name.identifier("e"), id("test.Mode"), Name.identifier("FAST"))
        visitor.visitClassLiteral(Name.identifier("c"), ClassLiteral(id("kotlin.String"), 0))
        visitor.visitAnnotation(id("test.Inner"), Name.identifier("a")).visitEnd()
        visitor.visitEnd()
        val record = result.single() as AnnotationRecord
        assertEquals("Ann", record.type.toString())
        assertEquals("{a=@Inner(), c=kotlin/String::class, e=test/Mode.FAST, n=3}", record.arguments.mapKeys { it.key.toString() }.toSortedMap().toString())
        val skipped = ArrayList<Any?>()
        // A wrapper annotation whose value names an ignored class adds nothing, and neither does
        // the ignored annotation itself.
        loader.loadAnnotation(SpecialAnnotations.WRAPPER, SourceElement.NO_SOURCE, skipped).apply {
            visitClassLiteral(Name.identifier("value"), ClassLiteral(ignored, 0))
            visitEnd()
        }
        loader.loadAnnotation(ignored, SourceElement.NO_SOURCE, skipped).visitEnd()
        assertTrue(skipped.isEmpty())
    }

    @Test
    fun readsJavaAnnotationNameTypeAndArguments() {
        fun descriptor(resolver: Any?) = JavaAnnotationDescriptor(
            ReflectAnnotation(Annotated::class.java.getAnnotation(Marker::class.java)),
            LazyJavaContext(JavaResolverComponents(module, ResolverHolder(resolver), DeserializedResolver(DeserializationComponents(module))))
        )
        val annotation = descriptor(ModuleClassResolver(module))
        assertEquals("unnamed.Marker", annotation.getFqName().toString())
        // Kind 1 gives the annotation's type, and kind 2 gives its arguments; the expected map has
        // no entry for tag.
        assertEquals("Marker", LazyJavaAnnotations(annotation, 1).invoke().toString())
        val arguments = LazyJavaAnnotations(annotation, 2).invoke() as Map<*, *>
        assertEquals("{count=3, mode=unnamed/Mode.FAST, type=java/lang/String::class}", arguments.mapKeys { it.key.toString() }.toSortedMap().toString())
        // Without a class resolver, reading the type throws UninitializedPropertyAccessException.
        assertThrows(UninitializedPropertyAccessException::class.java) { LazyJavaAnnotations(descriptor(null), 1).invoke() }
    }

    @Test
    fun buildsPackageViewFragmentsAndScope() {
        val fqName = QualifiedName("a.b")
        val scope = object : MemberScope {}
        // Two fragments are under a.b and one under c, so the view for a.b is expected to gather
        // exactly two.
        val fragments = listOf(PackageFragment(fqName, scope), PackageFragment(fqName, scope), PackageFragment(QualifiedName("c"), scope))
        val view = PackageViewDescriptor(ModuleImpl(Name.identifier("<m>"), fragments), fqName)
        assertEquals(2, (view.fragmentsValue.value as List<*>).size)
        assertEquals(false, view.emptyValue.value)
        // Kind 2 chains the fragment scopes and then a SubpackagesScope. A package with no
        // fragments is empty and gets the shared EmptyScope.
        val chained = LazyPackageScopes(view, 2).invoke() as ChainedScope
        assertEquals("package view scope for a.b in <m>", chained.toString())
        assertEquals(listOf(scope, scope), chained.scopes.take(2))
        assertTrue(chained.scopes[2] is SubpackagesScope)
        val empty = PackageViewDescriptor(ModuleImpl(Name.identifier("<m>"), fragments), QualifiedName("x"))
        assertEquals(true, empty.emptyValue.value)
        assertSame(EmptyScope.INSTANCE, LazyPackageScopes(empty, 2).invoke())
    }

    @Test
    fun readsFlagsThroughPropertyReferences() {
        // Both property-reference singletons read the flags value stored in the object passed to
        // get.
        assertEquals(5, FlagsAccessor.INSTANCE.get(MetadataNode(5)))
        assertEquals(7, FlagsPropertyReference.INSTANCE.get(FlagsHolder(7)))
    }

    @Test
    fun resolvesJavaTypeArguments() {
        // Kind 2 resolves one type argument. An array gives its component type; "in Int" and "out
        // Number" give their bounds; a null type throws IllegalStateException.
        fun argument(type: Type?, index: Int) =
            PlaylistOperation(ReflectedType { type }, index, lazy { (type as ParameterizedType).actualTypeArguments.toList() }, 2).invoke()
        assertEquals(String::class.java, argument(Array<String>::class.java, 0))
        val map = javaClass.getMethod("sample", MutableMap::class.java).genericParameterTypes[0]
        assertEquals(Integer::class.java, argument(map, 0))
        assertEquals(Number::class.java, argument(map, 1))
        assertThrows(IllegalStateException::class.java) { argument(null, 0) }
    }
}
