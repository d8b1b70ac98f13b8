/*
 * Screen for choosing which collection element sets the wanted-value price basis for one collector
 * app. On creation it reads the app from the intent, builds the view model, configures the
 * navigation bar and fills the form with a single segmented element. When the user changes the
 * segment, the choice is saved through the view model and the activity result is switched to OK.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormSegmentedElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

class SettingsWantedActivity : PGBaseActivity() {

    companion object {
        /**
         * Intent key under which the caller passes the CollectorApp.
         */
        const val inputCollectorApp: String = "collectorApp"
    }

    private lateinit var viewModel: SettingsWantedActivityViewModel
    private lateinit var formBuilder: FormBuildHelper
    private lateinit var formListener: OnFormElementValueChangedListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.pg_settings_activity)

        // The result stays canceled unless the user changes a value, so the caller can tell
        // whether the setting changed.
        setResult(Activity.RESULT_CANCELED)

        // Without a CollectorApp the activity finishes at once. The return stops the later code,
        // which reads the lateinit viewModel, from running.
        val collectorApp = this.intent.objectFor(inputCollectorApp) as? CollectorApp ?: kotlin.run {
            finish()
            return
        }

        this.viewModel = SettingsWantedActivityViewModel(this, collectorApp)

        val navigationBarView = this.findViewById<PGNavigationBarView>(R.id.navigationBarView)
        navigationBarView.configure(title = this.viewModel.title, description = this.viewModel.titleDescription, icon = this.viewModel.titleIcon)


        // The cast assumes the only form element is the segmented ValueOption element built by
        // formElements.
        this.formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                this@SettingsWantedActivity.viewModel.didSelect(formElement.value as SettingsWantedActivityViewModel.ValueOption)
                this@SettingsWantedActivity.setResult(Activity.RESULT_OK)
            }
        }

        this.formBuilder =
            FormBuildHelper(
                formListener,
                this.findViewById(R.id.formView),
                false
            )

        this.formBuilder.addFormElements(this.formElements())
        // Refreshes the list after the elements have been added.
        this.findViewById<RecyclerView>(R.id.formView).adapter?.notifyDataSetChanged()
    }

    /**
     * Must run after viewModel is set, since options, title and preselected value all come from
     * it.
     */
    private fun formElements(): List<BaseFormElement<*>> {
        val element = FormSegmentedElement<SettingsWantedActivityViewModel.ValueOption>()
        element.setOptions(this.viewModel.valueOptions)
        element.setTitle(this.viewModel.valueOptionTitle)
        element.setValue(this.viewModel.selectedValueOption)
        element.setTintColor(resources.getColor(R.color.belizeHole))

        return listOf(element)
    }
}
