/*
 * Lazily computes one of three package view values, picked by kind: 0 collects the package
 * fragments for the name, 1 tells whether there are none, and any other kind builds the member
 * scope. The scope case reads the empty flag and the fragment list through the descriptor's lazy
 * values and does not compute them itself.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LazyPackageScopes implements Producer {
    public final int kind;
    public final PackageViewDescriptor descriptor;

    public LazyPackageScopes(PackageViewDescriptor descriptor, int kind) {
        this.kind = kind;
        this.descriptor = descriptor;
    }

    @Override
    public final Object invoke() {
        PackageViewDescriptor descriptor = this.descriptor;
        switch (this.kind) {
            case 0:
                {
                    // package fragments for the name
                    ModuleImpl module = descriptor.module;
                    // The module is checked for validity before its fragment provider is used, in
                    // both of the first two cases.
                    module.assertValid();
                    FragmentProvider provider = module.packageFragmentProvider.getValue();
                    QualifiedName fqName = descriptor.fqName;
                    ArrayList list = new ArrayList<>();
                    // The provider appends fragments to the new list, which is returned as it is.
                    provider.collectPackageFragments(fqName, list);
                    return list;
                }
            case 1:
                {
                    // whether the package has no fragments
                    ModuleImpl module = descriptor.module;
                    module.assertValid();
                    return FragmentProviders.isEmpty(module.packageFragmentProvider.getValue(), descriptor.fqName);
                }
            default:
                {
                    // member scope combining all fragments and the subpackages
                    PropertyRef[] properties = PackageViewDescriptor.PROPERTIES;
                    boolean empty = (Boolean) StorageUtils.getValue(descriptor.emptyValue, properties[1]);
                    QualifiedName fqName = descriptor.fqName;
                    ModuleImpl module = descriptor.module;
                    MemberScope scope;
                    // An empty package gets the shared empty scope and no subpackages scope.
                    if (empty) {
                        scope = EmptyScope.INSTANCE;
                    } else {
                        Iterable iterable = (List) StorageUtils.getValue(descriptor.fragmentsValue, properties[0]);
                        // The list is sized from the fragment count, and holds one member scope
                        // per fragment in order.
                        ArrayList scopes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        for (PackageFragment fragment : (Iterable<PackageFragment>) iterable) {
                            scopes.add(fragment.getMemberScope());
                        }
                        // The subpackages scope goes last; the debug name reads like "package view
                        // scope for a.b in" followed by the module name.
                        scope = ScopeChains.chain(CollectionsKt.plus(scopes, new SubpackagesScope(module, fqName)),
                                "package view scope for " + fqName + " in " + module.getName());
                    }
                    return scope;
                }
        }
    }
}
