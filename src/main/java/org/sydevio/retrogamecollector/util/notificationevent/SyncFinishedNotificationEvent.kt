/*
 * Reports that a sync ended and whether it succeeded.
 */
package org.sydevio.retrogamecollector.util.notificationevent

data class SyncFinishedNotificationEvent(val success:Boolean)
