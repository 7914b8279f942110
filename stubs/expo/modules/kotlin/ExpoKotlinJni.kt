/*
 * Stand-in for Expo modules core's JNI function bodies, called with the JS arguments.
 */
package expo.modules.kotlin.jni

interface JNIFunctionBody {
    fun invoke(args: Array<Any?>): Any?
}

interface JNINoArgsFunctionBody {
    fun invoke(): Any?
}
