// Stand-ins for the outside contracts that the app's supplier and marker types name: dependency
// provider and component types, and type-only bases.
package unnamed

import android.content.Context

interface ValueProvider {
    fun get(): Any?
}

object ContextFactory {
    @JvmStatic
    fun create(context: Context): Context = context.applicationContext
}

interface ReflectiveComponent

interface SuppliedConfig

interface SuppliedOptions

interface BaseContract

interface DelegateFunction

interface Converter
