/*
 * Groups a user ID, hash, device ID, app and authCheck flag as one value.
 */
package org.sydevio.retrogamecollector.model.sync

data class AuthInput(
    val userID: String,
    val hash: String,
    val deviceId: String,
    val app: String,
    val authCheck: Boolean
)
