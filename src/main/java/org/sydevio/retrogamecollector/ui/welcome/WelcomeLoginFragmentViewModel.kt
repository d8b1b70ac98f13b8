/*
 * Validates the login form and returns the dialog that the welcome screen should show next. The
 * dialog is either an error notice, or a privacy-policy consent prompt whose Agree button hands
 * the credentials to LoginCoordinator. The caller's onSuccess and onFailure callbacks are passed
 * through, so the outcome reaches the screen either immediately or from a button press. The status
 * strings are resolved once, when the view model is constructed.
 */
package org.sydevio.retrogamecollector.ui.welcome

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.LoginCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.Verification

class WelcomeLoginFragmentViewModel(val context: Context, val collectorApp: CollectorApp?) {
    /**
     * Returns a dialog in both branches and never null, so the caller must show it. On a
     * validation error, onFailure runs before the error dialog is returned. Otherwise neither
     * callback fires until the user presses a consent button.
     */
    fun didTapLoginWith(email: String, password: String, onSuccess: () -> Unit, onFailure: () -> Unit): PGDialog? {
        val errorMessage = verify(email, password)
        if (errorMessage != null) {
            onFailure()
            return PGDialog.ok(context, context.getString(R.string.oops), errorMessage)
        } else {
            return PGDialog(
                context,
                context.getString(R.string.privacyPolicy),
                context.getString(R.string.privacyPolicyContent),
                listOf(
                    PGDialog.ButtonContent(
                        context.getString(R.string.agree),
                        action = {
                            LoginCoordinator.logonRegisterWith(email, password, context, collectorApp, onSuccess, onFailure)
                        }
                    ),
                    PGDialog.ButtonContent(
                        context.getString(R.string.noThanks),
                        action = {
                            onFailure()
                        }
                    ),
                    PGDialog.ButtonContent(
                        context.getString(R.string.viewPrivacyPolicy),
                        PGDialog.ButtonType.Positive,
                        {
                            // Only opens the policy page. Unlike Agree and No Thanks, it does not
                            // call either callback.
                            didTapGDPRViewPolicy()
                        },
                        false
                    )
                ),
                false
            )
        }
    }

    private fun didTapGDPRViewPolicy() {
        ActivityCoordinator.openPrivacyPolicy(context)
    }

    /**
     * The first failing rule wins, checked in this order: blank fields, then email, then password.
     * For example, a password of three spaces gives loginPleaseEnterData whatever the email is.
     * Trimming is used only for the emptiness test; the validators receive the untrimmed text.
     */
    private fun verify(email: String, password: String): String? {
        if (email.trim().isNotEmpty() && password.trim().isNotEmpty()) {
            if (!Verification.isValidEmail(email)) {
                return context.getString(R.string.invalidEmail)
            } else if (!Verification.isValidPassword(password)) {
                return context.getString(R.string.passwordIssue)
            } else {
                return null
            }

        } else {
            return context.getString(R.string.loginPleaseEnterData)
        }
    }

    val loggingInStatusText: String = context.getString(R.string.loggingYouIn)
    val notLoggedInStatusText: String = context.getString(R.string.registrationInfo)
}
