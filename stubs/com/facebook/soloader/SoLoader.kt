// Stand-in for SoLoader: the host JVM has no native React Native libraries, so init only records its mapping.
package com.facebook.soloader

import android.content.Context
import java.io.IOException

interface ExternalSoMapping

object SoLoader {
    var mapping: ExternalSoMapping? = null
        private set

    @JvmStatic
    @Throws(IOException::class)
    fun init(context: Context, mapping: ExternalSoMapping) {
        this.mapping = mapping
    }
}
