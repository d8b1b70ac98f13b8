/*
 * Builds the app's help menu as a PGDialog whose buttons open support and social destinations
 * through ActivityCoordinator.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import kotlin.collections.listOf
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGDialog

class GeneralDialog {
    companion object {
        /**
         * The dialog has a fixed title, a null second argument, and five buttons in this order:
         * FAQ, website, Twitter, Facebook and contact. Each action lambda captures the given
         * context and runs only when its button is pressed, so that context must still be usable
         * then. The nullable collectorApp is forwarded only to the contact action, and the caller
         * is left to show the returned dialog.
         */
        fun helpDialog(context:Context, collectorApp:CollectorApp?):PGDialog {
            return PGDialog(context, "SydeVio.org", null, listOf(
                PGDialog.ButtonContent(context.getString(R.string.faq), action = {
                    ActivityCoordinator.openFAQ(context)
                }),
                PGDialog.ButtonContent(context.getString(R.string.ourWebsite), action = {
                    ActivityCoordinator.openWebsite(context)
                }),
                PGDialog.ButtonContent(context.getString(R.string.twitter), action = {
                    ActivityCoordinator.openTwitter(context)
                }),
                PGDialog.ButtonContent(context.getString(R.string.facebook), action = {
                    ActivityCoordinator.openFacebook(context)
                }),
                PGDialog.ButtonContent(context.getString(R.string.contactUs), action = {
                    ActivityCoordinator.openContact(context, collectorApp = collectorApp)
                }),
            ))
        }
    }
}
