/*
 * Carries one sync status value from SyncManagerUpdateHandler.
 */
package org.sydevio.retrogamecollector.util.notificationevent

import org.sydevio.retrogamecollector.datasource.SyncManagerUpdateHandler

data class SyncStatusChangeNotificationEvent(val status: SyncManagerUpdateHandler.SyncStatus)
