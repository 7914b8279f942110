/*
 * Stand-in for Expo modules core's record types: a Record is filled from a JS map field by field
 * through its @Field members (see unnamed.JSValues).
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
