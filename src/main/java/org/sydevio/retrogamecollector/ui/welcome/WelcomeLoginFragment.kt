/*
 * Runs the login step of the welcome flow: it collects email and password, hands the attempt to
 * WelcomeLoginFragmentViewModel and swaps the form for a spinner while the attempt runs. When the
 * first callback fires, it refreshes custom consoles through SessionManager before telling its
 * delegate, and a cancel tap goes straight to the delegate. configure must be called before any
 * tap, because the view model is lateinit.
 */
package org.sydevio.retrogamecollector.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import info.hoang8f.widget.FButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.SessionManager

class WelcomeLoginFragment : Fragment() {

    private lateinit var viewModel: WelcomeLoginFragmentViewModel

    /**
     * When this is null, cancel taps and finished logons notify no one.
     */
    var delegate: WelcomeLoginFragmentDelegate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_welcome_login, container, false)

        rootView.findViewById<FButton>(R.id.loginButton).setOnClickListener { didTapLogin() }
        rootView.findViewById<FButton>(R.id.cancelButton).setOnClickListener { didTapCancel() }

        return rootView
    }

    fun configure(viewModel: WelcomeLoginFragmentViewModel) {
        this.viewModel = viewModel
    }

    private fun didTapLogin() {
        val email = requireView().findViewById<EditText>(R.id.emailTextField).text.toString()
        val password = requireView().findViewById<EditText>(R.id.passwordTextField).text.toString()

        toggleSpinner(true)
        // The first callback reloads custom consoles and only then hides the spinner and reports
        // didLogon; the second just restores the form.
        val alertDialog = viewModel.didTapLoginWith(
                email,
                password,
                {
                    SessionManager.customCollectionDatasource.updateCustomConsoles(null, requireContext()) {
                        toggleSpinner(false)
                        delegate?.didLogon()
                    }
                },
                {
                    toggleSpinner(false)
                }
        )

        // A non-null dialog returned by the view model is shown, and a null result shows nothing.
        alertDialog?.show()
    }

    private fun didTapCancel() {
        delegate?.didTapCancelOnLogonScreen()
    }

    /**
     * When on, the progress bar appears and every input, both buttons and the disclaimer turn
     * INVISIBLE, keeping their layout space. When off, this is reversed and the progress bar is
     * hidden with GONE. The status text switches between the view model's logging-in and
     * not-logged-in strings.
     */
    internal fun toggleSpinner(isOn: Boolean) {
        val loggingInStatusText = if(isOn) viewModel.loggingInStatusText else viewModel.notLoggedInStatusText
        requireView().findViewById<TextView>(R.id.statusText).text = loggingInStatusText

        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if(isOn) View.VISIBLE else View.GONE
        requireView().findViewById<FButton>(R.id.loginButton).visibility = if(isOn) View.INVISIBLE else View.VISIBLE

        requireView().findViewById<EditText>(R.id.emailTextField).visibility = if(isOn) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<EditText>(R.id.passwordTextField).visibility = if(isOn) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<FButton>(R.id.cancelButton).visibility = if(isOn) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.disclaimerText).visibility = if(isOn) View.INVISIBLE else View.VISIBLE
    }

}
