// Stand-in for SoLoader: the host JVM has no native React Native libraries, so init has nothing to load.
package com.facebook.soloader

import android.content.Context
import java.io.IOException

interface ExternalSoMapping

object SoLoader {
    @JvmStatic
    @Throws(IOException::class)
    fun init(context: Context, mapping: ExternalSoMapping) {
    }
}
