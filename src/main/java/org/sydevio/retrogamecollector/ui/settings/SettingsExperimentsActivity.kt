/*
 * Shows a form with one switch per user experiment from the view model, and configures the
 * navigation bar from the view model's settings model. Each switch change goes to the view model,
 * and any dialog it returns is shown. The view model's refresh callback makes updateView show or
 * hide the loading indicator from its flag. onCreate must create viewModel before building the
 * form, because formElements reads its switches.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormSwitchElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

class SettingsExperimentsActivity : PGBaseActivity() {

    companion object {
        const val inputCollectorApp = "collectorApp"
    }

    private lateinit var viewModel: SettingsExperimentsActivityViewModel

    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var formBuilder: FormBuildHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)

        // The result stays cancelled unless a switch value changes, so the caller can tell whether
        // a setting was touched.
        setResult(Activity.RESULT_CANCELED)

        // Without a CollectorApp in the intent, the activity finishes and returns before any
        // lateinit field is set.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp ?: run {
            finish()
            return
        }

        viewModel = SettingsExperimentsActivityViewModel(this, collectorApp) { updateView() }

        val navigationBarView = findViewById<PGNavigationBarView>(R.id.navigationBarView)
        navigationBarView.configure(viewModel.settingViewModel)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // The tag is the switch index set in formElements, and the value is the Boolean
                // onValue or offValue, so both casts rely on elements built there.
                val dialog = viewModel.didSelect(formElement.tag as Int, formElement.value as Boolean)

                dialog?.show()

                // Set after every change, whether or not a dialog was shown or later confirmed.
                setResult(Activity.RESULT_OK)
            }
        }

        formBuilder = FormBuildHelper(formListener, findViewById(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun updateView() {
        val loadingIndicatorLayout = findViewById<LinearLayout>(R.id.loadingIndicator)
        loadingIndicatorLayout.visibility = if (viewModel.showLoadingIndicator) View.VISIBLE else View.GONE
    }

    private fun formElements(): List<BaseFormElement<*>> {
        val formElements = viewModel.switches.mapIndexed { index, switchModel ->
            val element = FormSwitchElement<Boolean>()
            element.onValue = true
            element.offValue = false
            element.title = switchModel.title
            element.value = switchModel.isOn
            // Using the position as tag lets didSelect find the SwitchModel at the same index in
            // switches.
            element.tag = index

            return@mapIndexed element
        }

        return formElements
    }
}
