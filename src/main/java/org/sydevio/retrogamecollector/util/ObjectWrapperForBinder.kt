/*
 * Wraps one object in a Binder so the same instance can be put in a Bundle and taken out again by
 * getData in the same process.
 */
package org.sydevio.retrogamecollector.util

import android.os.Binder

/**
 * Carries an object inside a Bundle as a binder, so it reaches the next screen of the same process
 * as the same instance, without serialization.
 */
class ObjectWrapperForBinder(private val data: Any) : Binder() {
    fun getData(): Any = data
}
