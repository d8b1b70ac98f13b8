/*
 * Shows the per-app collection rule switches and saves each change through
 * SettingsCollectionRulesActivityViewModel. onCreate reads the CollectorApp from the intent,
 * builds the view model and the navigation bar, then turns each view-model switch into a form row
 * tagged with its list index. Each value change goes to viewModel.didSelect and marks the result
 * OK. viewModel must be set before formElements runs, and formListener before FormBuildHelper is
 * created.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormSwitchElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

@Suppress("LocalVariableName")
class SettingsCollectionRulesActivity : PGBaseActivity() {

    companion object {
        /**
         * Intent extra key the caller uses to pass the CollectorApp, read back with objectFor.
         */
        const val inputCollectorApp = "collectorApp"
    }

    private lateinit var viewModel: SettingsCollectionRulesActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)

        // The result starts as canceled and becomes OK only after a switch changes, so the caller
        // can tell whether anything was edited.
        setResult(Activity.RESULT_CANCELED)
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp


        // An extra that is missing or of another type becomes null through as?, and the screen
        // closes before the view model and form are built.
        if (collectorApp == null) {
            // Illegal call
            finish()
            return
        }

        // Viewmodel
        viewModel = SettingsCollectionRulesActivityViewModel(this, collectorApp)
        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(viewModel.settingViewModel)

        // Build form
        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // The tag is the row's index in viewModel.switches, set in formElements; the cast
                // throws if the value is not a Boolean.
                viewModel.didSelect(formElement.tag, formElement.value as Boolean)
                setResult(Activity.RESULT_OK)
            }
        }

        // The helper takes formListener here, so the listener has to be assigned first.
        formBuilder = FormBuildHelper(formListener, findViewById<RecyclerView>(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>>{
        return viewModel.switches.mapIndexed { idx, switch ->
            FormSwitchElement<Boolean>().apply {
                // Boolean on and off values keep formElement.value a Boolean for the cast in
                // onValueChanged.
                onValue=true
                offValue=false
                title = switch.title
                value = switch.isOn
                tag = idx
            }
        }
    }

    // Listener
    private lateinit var formBuilder: FormBuildHelper
    private lateinit var formListener: OnFormElementValueChangedListener
}
