/*
 * Shows an on/off switch for each entry in the view model's switches list and writes every toggle
 * straight to preferences through the view model. Each switch carries its list position as its
 * tag, so the change listener can pass that index back to didSelect, which maps it to the matching
 * preference. The result starts as cancelled and turns OK on the first toggle, so the caller can
 * tell whether anything changed.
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
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView

class SettingsOverviewHideConsolesActivity : PGBaseActivity() {

    private lateinit var viewModel: SettingsOverviewHideConsolesActivityViewModel
    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var formBuilder: FormBuildHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pg_settings_activity)
        // Cancelled by default, so leaving without touching a switch reports no change to the
        // caller.
        setResult(Activity.RESULT_CANCELED)

        viewModel = SettingsOverviewHideConsolesActivityViewModel(this, null)

        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(viewModel.settingViewModel)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // The tag was set to the list position in formElements, so it indexes
                // viewModel.switches directly.
                val index = formElement.tag
                // The cast holds because every element is built with Boolean on and off values
                // below.
                val value = formElement.value as Boolean
                viewModel.didSelect(index, value)
                setResult(Activity.RESULT_OK)
            }
        }

        //Init formbuilder
        formBuilder = FormBuildHelper(formListener, findViewById<RecyclerView>(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        return viewModel.switches.mapIndexed { index, switchModel ->
            FormSwitchElement<Boolean>().apply {
                // Explicit Boolean on and off values make the element's value a Boolean, which the
                // listener's cast depends on.
                onValue = true
                offValue = false
                title = switchModel.title
                value = switchModel.isOn
                tag = index
            }
        }
    }
}
