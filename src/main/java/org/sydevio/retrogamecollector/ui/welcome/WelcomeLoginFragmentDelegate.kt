/*
 * Callbacks the login fragment uses to report a finished logon or a cancel.
 */
package org.sydevio.retrogamecollector.ui.welcome

interface WelcomeLoginFragmentDelegate {

    fun didLogon()
    fun didTapCancelOnLogonScreen()

}
