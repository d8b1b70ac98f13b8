/*
 * Lists every region as a button, and tapping one saves that region through the view model and
 * closes the screen with an OK result. Each button is keyed by its position in the view model's
 * formElements list. That list is built from the region values in the same order, so the key
 * passed back to didSelect picks the matching region.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.settings.SettingsRegionActivityViewModel.FormElement

class SettingsRegionActivity : PGBaseActivity() {

    private lateinit var viewModel: SettingsRegionActivityViewModel
    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var formBuilder: FormBuildHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // No result is set here, so backing out without a tap leaves Android's default cancelled
        // result.
        setContentView(R.layout.pg_settings_activity)

        viewModel = SettingsRegionActivityViewModel(this, null)

        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(viewModel.settingViewModel)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                val index = formElement.tag
                viewModel.didSelect(index)
                setResult(Activity.RESULT_OK)
                // A selection ends the screen at once, so only one region can be chosen per visit.
                finish()
            }
        }

        //Init formbuilder
        formBuilder = FormBuildHelper(formListener, findViewById<RecyclerView>(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        return viewModel.formElements.map { formElement ->
            when (formElement) {
                is FormElement.Region ->
                    FormButtonElement(viewModel.formElements.indexOf(formElement))
                        .setValue(formElement.title)
            }
        }
    }
}
