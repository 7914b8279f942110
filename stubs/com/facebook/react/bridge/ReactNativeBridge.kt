// Stand-in for React Native's bridge pieces (ReactMarker, Arguments, WritableMap); no JavaScript engine runs here.
package com.facebook.react.bridge

import java.util.concurrent.CopyOnWriteArraySet

enum class ReactMarkerConstants { CONTENT_APPEARED }

object ReactMarker {
    fun interface MarkerListener {
        fun logMarker(name: ReactMarkerConstants)
    }

    private val listeners = CopyOnWriteArraySet<MarkerListener>()

    @JvmStatic
    fun addListener(listener: MarkerListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun logMarker(name: ReactMarkerConstants) = listeners.forEach { it.logMarker(name) }
}

/**
 * WritableMap is a class here that keeps entries in insertion order; in React Native it is an
 * interface.
 */
class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun toHashMap() = HashMap(values)
}

/**
 * This returns a plain in-memory map, whereas React Native's createMap builds a native-backed
 * WritableNativeMap.
 */
object Arguments {
    @JvmStatic
    fun createMap() = WritableMap()
}
