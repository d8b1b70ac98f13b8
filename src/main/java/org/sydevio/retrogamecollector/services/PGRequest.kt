/*
 * Pairs an HTTP request with a function that turns the reply text into T.
 */
package org.sydevio.retrogamecollector.services

import okhttp3.Request

/**
 * Any typed request we send to the server
 */
interface PGRequest<T> {
    val request : Request
    val transformer: (String) -> T
}
