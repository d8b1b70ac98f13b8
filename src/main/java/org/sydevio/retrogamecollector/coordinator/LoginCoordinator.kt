/*
 * Tracks whether the user is logged in to sync and runs login and logout, all from
 * companion-object functions that read and write the stored sync credentials. logonRegisterWith
 * hashes the email and password, creates a new device id and sends one login request. Its result
 * is handled on the main thread, where credentials are stored only after a successful response,
 * and then a dialog leads on to the next screen. userLoggedIn and start depend on the user, hash
 * and device id that this login stores, and logout clears them again.
 */
package org.sydevio.retrogamecollector.coordinator

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.PurchaseDatasource
import org.sydevio.retrogamecollector.datasource.SyncVaporizeHandler
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.sync.AuthInput
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGUserLoginRequest
import org.sydevio.retrogamecollector.ui.settings.SyncingActivityViewModel
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.Verification

class LoginCoordinator {

    companion object {

        /**
         * Returns false when no device id is stored; otherwise true only for a stored user whose
         * last sync date for that device is missing or zero, as right after a login that has not
         * synced yet.
         */
        fun hasNotSyncedBefore(app: CollectorApp): Boolean {
            val deviceID = Preferences.syncDeviceId() ?: return false
            val user = Preferences.syncUser()
            // A missing date is treated as 0, so it counts as never synced.
            val lastSyncDate = Preferences.lastSyncDate(app, deviceID) ?: 0

            return user != null && lastSyncDate == 0L
        }

        /**
         * All three values must be present; a partial state, such as a user with no hash, counts
         * as logged out.
         */
        fun userLoggedIn(): Boolean {
            val user = Preferences.syncUser()
            val hash = Preferences.syncHash()
            val deviceID = Preferences.syncDeviceId()

            return user != null && hash != null && deviceID != null;
        }

        fun start(context: Context, app: CollectorApp?) {
            when (userLoggedIn()) {
                true -> {
                    ActivityCoordinator.openAccountOverview(context, app)
                }
                false -> {
                    ActivityCoordinator.openWelcome(context, app)
                }
            }
        }

        /**
         * onFailure is called straight after the dialog is shown, not when the user dismisses it.
         */
        private fun handleError(context: Context, onFailure: () -> Unit) {
            PGDialog(context,
                     context.getString(R.string.oops),
                     "Unable to log you in, try again",
                     listOf(PGDialog.ButtonContent("Reset password", action = { ActivityCoordinator.openResetPassword(context) }),
                            PGDialog.ButtonContent("Done", PGDialog.ButtonType.Neutral, null))).show()
            onFailure()
        }

        fun logonRegisterWith(
            email: String,
            password: String,
            context: Context,
            collectorApp: CollectorApp?,
            onSuccess: () -> Unit,
            onFailure: () -> Unit
        ) {
            val hash = Verification.hash(email, password)

            // A fresh id is made on every attempt, so each successful login replaces the stored
            // device id that hasNotSyncedBefore passes to the last sync date lookup.
            val uuid = UUID.randomUUID().toString()
            val deviceID = "AND-$uuid"

            // Falls back to "32X" when no app is given.
            val appID = collectorApp?.identifier ?: "32X"

            val input = AuthInput(email, hash, deviceID, appID, true)

            // Both callbacks post to the main looper because the handling shows dialogs and starts
            // activities, which must run on the UI thread.
            NetworkCaller.call(PGUserLoginRequest(input), GlobalSessionManager.httpClient, { response ->
                Handler(Looper.getMainLooper()).post {
                    // A null response and a rejected login take the same failure path, and nothing
                    // is stored for either.
                    if (response == null) {
                        handleError(context, onFailure)
                        return@post
                    }

                    if (!response.loginOk) {
                        handleError(context, onFailure)
                        return@post
                    }

                    // Credentials are persisted only past this point; the hash and device id
                    // stored below complete the set that userLoggedIn checks.
                    Preferences.setSyncUser(email)

                    if (response.expiresub != null) {
                        Preferences.setExpireSub(response.expiresub)
                    } else {
                        Preferences.clearExpireSub()
                    }

                    // This runs after the subscription expiry has been stored or cleared.
                    PurchaseDatasource.updateGlobalUnlock()

                    Preferences.setSyncHash(hash)
                    Preferences.setSyncDeviceId(deviceID)
                    Preferences.setSyncRegisteredUserId(response.userNr)

                    if (collectorApp != null) {
                        // Without an app, no vaporization cache is cleared.
                        SyncVaporizeHandler.clearVaporizationCache(collectorApp)
                    }

                    Preferences.setIOSMigration(response.iosMigration)
                    Preferences.setSubscriptionBaseCheck(response.basecheck)

                    // New users only get the dialog and onSuccess, while existing users are also
                    // sent on to syncing (with an app) or to the account overview (without one).
                    if (response.newUserCreated) {
                        PGDialog.ok(
                            context,
                            context.getString(R.string.loggedIn),
                            context.getString(R.string.loginSuccessNewUserMessage)
                        ) { onSuccess() }.show()
                    } else {
                        PGDialog.ok(
                            context,
                            context.getString(R.string.loggedIn),
                            context.getString(R.string.loginSuccessMessage)
                        ) {
                            // Runs after the user confirms the dialog, before the navigation
                            // below.
                            onSuccess()

                            if (collectorApp != null) {
                                ActivityCoordinator.openSyncingActivity(
                                    context,
                                    SyncingActivityViewModel.Action.AccountOverview,
                                    collectorApp
                                )
                            } else {
                                ActivityCoordinator.openAccountOverview(context, null)
                            }
                        }.show()
                    }
                }
            }, onError = {
                Handler(Looper.getMainLooper()).post {
                    // A network error leads to the same failure dialog as a rejected login.
                    handleError(context, onFailure)
                }
            })
        }

        /**
         * Clears the user, hash and device id that userLoggedIn requires, so it returns false
         * afterwards.
         */
        fun logout(app: CollectorApp?) {
            Preferences.clearGlobalUnlockActive()
            Preferences.clearSyncUser()
            Preferences.clearSyncHash()
            Preferences.clearExpireSub()
            Preferences.clearSyncDeviceId()
            Preferences.clearSyncRegisteredUserId()
            Preferences.clearNickName()

            // This is recomputed after the unlock flag and subscription expiry have been cleared.
            PurchaseDatasource.updateGlobalUnlock()

            if (app != null) {
                SyncVaporizeHandler.clearVaporizationCache(app)
            }
        }
    }
}
