/*
 * Shows one switch for each entry of the view model's switches for a given collector app and
 * passes every toggle to the view model. The intent must carry a CollectorApp under
 * inputCollectorApp, and without one the app is restarted instead. The activity result starts as
 * RESULT_CANCELED and becomes RESULT_OK after the first toggle, so the caller can tell whether
 * anything changed. onResume also restarts the app when the session is no longer active.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.os.Bundle
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormSwitchElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

class SettingsExcludeActivity : PGBaseActivity() {

    private lateinit var formBuilder: FormBuildHelper
    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var viewModel: SettingsExcludeActivityViewModel

    companion object {
        const val inputCollectorApp = "collectorApp"
    }

    override fun onResume() {
        super.onResume()

        // are we still alive - did we survive going to background ...
        if (!SessionManager.sessionActive()) {
            ActivityCoordinator.appRestart(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp

        if (collectorApp == null) {
            ActivityCoordinator.appRestart(this)
            // Returning here means the form is never built without a view model, and the lateinit
            // fields stay unset.
            return
        }

        setContentView(R.layout.pg_settings_activity)
        setResult(RESULT_CANCELED)
        viewModel = SettingsExcludeActivityViewModel(this, collectorApp)

        val navigationBarView: PGNavigationBarView = findViewById(R.id.navigationBarView)
        navigationBarView.configure(viewModel.settingViewModel)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // The tag is the switch's index in switches, set in formElements. The value is the
                // Boolean on/off value set there.
                viewModel.didSelect(index = formElement.tag, value = (formElement.value as Boolean))
                setResult(RESULT_OK)
            }
        }

        formBuilder = FormBuildHelper(formListener, findViewById(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        return viewModel.switches.mapIndexed { index, it ->
            val switchElement = FormSwitchElement<Any>()
            // Explicit true and false on/off values make the switch's value a Boolean, which the
            // listener's cast relies on.
            switchElement.setOnValue(true)
            switchElement.setOffValue(false)
            switchElement.setTitle(it.title)
            switchElement.setValue(it.isOn)
            switchElement.tag = index
            switchElement
        }
    }

}
