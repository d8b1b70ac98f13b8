package org.sydevio.retrogamecollector.coordinator

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGDialog

class CustomCollectionValidator {

    companion object {

        /**
         * @param success callback to proceed with operations only allowed for users with full unlock
         */
        fun continueIfAllowed(context: Context, app: CollectorApp?, success: () -> Unit) {
            // only logged in users with full unlock can edit custom collections
            val isValidCustomCollection = app == null || app.customConsoleType != null
            // A null app counts as custom. For non-custom apps both checks are skipped and success
            // runs directly.
            if (isValidCustomCollection) {
                // Unlock is checked before login, so a logged-out user without unlock sees the
                // purchase overview first.
                if (!PurchaseValidator.fullUnlockActive()) {
                    ActivityCoordinator.openPurchaseOverview(null, context)
                    return
                }
                if (!LoginCoordinator.userLoggedIn()) {
                    val title = context.getString(R.string.info)
                    val message = context.getString(R.string.customCollectionLoginNeeded)
                    // success is not called here; confirming the dialog opens the welcome screen
                    // instead.
                    PGDialog.ok(context, title, message, { ActivityCoordinator.openWelcome(context, null) }).show()
                    return
                }
            }

            // proceed with callback if all is good
            success()
        }
    }
}
