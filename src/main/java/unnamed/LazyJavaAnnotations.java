/*
 * Lazily computes one of three values for a Java annotation descriptor, picked by kind: 0 gives
 * the annotation class's qualified name, 1 its type, and any other value a map of argument names
 * to resolved values. For the type, case 1 tries the Kotlin built-in mapped from the Java name
 * first, then the module's class resolver, and then a class found or created among the not-found
 * classes. A missing name gives an error type instead.
 */
package unnamed;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;

public final class LazyJavaAnnotations implements Producer {
    /**
     * Selects which value invoke computes; any value other than 0 or 1 falls to the argument map.
     */
    public final int kind;
    public final JavaAnnotationDescriptor descriptor;

    public LazyJavaAnnotations(JavaAnnotationDescriptor descriptor, int kind) {
        this.kind = kind;
        this.descriptor = descriptor;
    }

    @Override
    public final Object invoke() {
        JavaAnnotationDescriptor descriptor = this.descriptor;
        switch (this.kind) {
            case 0:
                // qualified name of the annotation class
                return ReflectClassIds.classIdOf(
                                JvmClassMappingKt.getJavaClass(
                                        JvmClassMappingKt.getAnnotationClass(descriptor.javaAnnotation.annotation)))
                        .toFqName();
            case 1:
                {
                    // type of the annotation, or an error type when its name is unknown
                    QualifiedName fqName = descriptor.getFqName();
                    ReflectAnnotation javaAnnotation = descriptor.javaAnnotation;
                    LazyJavaContext context = descriptor.context;
                    SimpleKotlinType type;
                    if (fqName == null) {
                        // The annotation's string form becomes the error type's argument, which
                        // identifies the annotation that has no name.
                        type = ErrorTypes.createErrorType(
                                ErrorTypeKind.NOT_FOUND_FQNAME_FOR_JAVA_ANNOTATION, javaAnnotation.toString());
                    } else {
                        JavaResolverComponents components = (JavaResolverComponents) context.components;
                        ModuleDescriptor module = components.module;
                        BuiltIns builtIns = module.getBuiltIns();
                        // A null mapping leaves classDescriptor null, so the resolver path below
                        // runs.
                        ClassIdentifier kotlinClassId = JavaToKotlinMapper.mapJavaToKotlin(fqName);
                        ClassDescriptor classDescriptor;
                        if (kotlinClassId != null) {
                            classDescriptor = builtIns.getClassByFqName(kotlinClassId.toFqName());
                        } else {
                            classDescriptor = null;
                        }
                        if (classDescriptor == null) {
                            JavaClassWrapper javaClass = new JavaClassWrapper(
                                    JvmClassMappingKt.getJavaClass(JvmClassMappingKt.getAnnotationClass(javaAnnotation.annotation)));
                            ModuleClassResolver resolver = (ModuleClassResolver) components.resolverHolder.resolver;
                            // A resolver that was never set is reported as an uninitialized property
                            // before any lookup.
                            if (resolver == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("resolver");
                                throw null;
                            }
                            classDescriptor = resolver.resolveClass(javaClass);
                            if (classDescriptor == null) {
                                // When neither path finds the class, one is looked up or created
                                // from the parent package and the short name; for example, a.b.Ann
                                // splits into a.b and Ann.
                                classDescriptor = ClassLookup.findOrCreateClass(
                                        module,
                                        new ClassIdentifier(fqName.parent(), fqName.unsafe.shortName()),
                                        components.deserializedResolver.getComponents().notFoundClasses);
                            }
                        }
                        type = classDescriptor.getDefaultType();
                    }
                    return type;
                }
            default:
                {
                    // argument values keyed by their names
                    ArrayList<AnnotationArgument> arguments = descriptor.javaAnnotation.getArguments();
                    ArrayList pairs = new ArrayList<>();
                    // Each argument is resolved through the descriptor, in the order of the
                    // argument list.
                    for (AnnotationArgument argument : arguments) {
                        SimpleName name = argument.name;
                        // An unnamed argument is keyed by the default member name.
                        if (name == null) {
                            name = AnnotationNames.DEFAULT_MEMBER;
                        }
                        ArgumentValue value = descriptor.resolveArgument(argument);
                        Pair pair;
                        if (value != null) {
                            pair = new Pair<>(name, value);
                        } else {
                            pair = null;
                        }
                        // Arguments whose value cannot be resolved are dropped and not stored with
                        // a null value.
                        if (pair != null) {
                            pairs.add(pair);
                        }
                    }
                    return MapsKt.toMap(pairs);
                }
        }
    }
}
