/*
 * Holds a value that reads back as null once timeOutSeconds have passed since it was last set;
 * each assignment, including the one in init, restarts that window.
 */
package org.sydevio.retrogamecollector.util

import java.util.Date

class ExpiringContent<T>(_content : T? = null, private val timeOutSeconds: Long) {
    private var validUntil: Long = Date().time
    var content : T? = _content
        set(content) {
            field = content
            this.validUntil = Date().time + (timeOutSeconds * 1000)
        }
        get() {
            if (this.validUntil < Date().time)
            {
                field = null
            }

            return field
        }

    init {
        content = _content
    }
}
