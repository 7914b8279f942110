/*
 * Stand-in for Expo modules core's Enumerable: an enum that JS names by its `value` string.
 */
package expo.modules.kotlin.types

interface Enumerable
