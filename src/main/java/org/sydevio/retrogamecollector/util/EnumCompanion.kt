/*
 * Maps raw values to enum constants; unknown values give null.
 */
package org.sydevio.retrogamecollector.util

open class EnumCompanion<T, V>(private val valueMap: Map<T, V>) {
    fun fromValue(type: T): V? { return valueMap[type] }
}
