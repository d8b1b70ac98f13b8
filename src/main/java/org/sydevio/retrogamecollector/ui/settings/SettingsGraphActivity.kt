/*
 * Shows a one-control settings screen where the user picks which measure the graph sorts by.
 * onCreate builds the view model and gives its title, description and icon to the navigation bar.
 * It then hands one segmented form element to FormBuildHelper. Each value change goes to the view
 * model, which stores the choice, and switches the activity result to RESULT_OK so the caller can
 * tell a change was made.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormSegmentedElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView

class SettingsGraphActivity : PGBaseActivity() {

    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var formBuilder: FormBuildHelper

    private lateinit var viewModel: SettingsGraphActivityViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pg_settings_activity)
        // Starts as RESULT_CANCELED, so leaving without touching the control reports no change;
        // only the value-change listener sets RESULT_OK.
        setResult(RESULT_CANCELED)

        viewModel = SettingsGraphActivityViewModel(this)

        val navView = findViewById<PGNavigationBarView>(R.id.navigationBarView)

        navView.configure(viewModel.title, null, null, viewModel.titleDescription, viewModel.titleIcon)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // The cast holds because the one element built is a FormSegmentedElement typed on
                // ValueOption.
                viewModel.didSelect(formElement.value as SettingsGraphActivityViewModel.ValueOption)
                setResult(RESULT_OK)
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.formView)

        formBuilder = FormBuildHelper(formListener, recyclerView, false)
        // formElements reads viewModel, so this call must stay after the view model is assigned.
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        val element = FormSegmentedElement<SettingsGraphActivityViewModel.ValueOption>()
        element.options = this.viewModel.valueOptions
        element.title = this.viewModel.valueOptionTitle
        // Preselects the option the view model read from preferences, so the control opens on the
        // stored choice.
        element.value = this.viewModel.selectedValueOption
        element.tintColor = this.resources.getColor(R.color.belizeHole)
        return listOf(element)
    }
}
