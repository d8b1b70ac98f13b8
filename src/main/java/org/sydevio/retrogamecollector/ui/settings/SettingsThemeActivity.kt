/*
 * Builds a settings form from the view model's inputs, shown as either a segmented control or a
 * drop-down picker, and passes whatever the user picks back to the view model. The listener tells
 * the two kinds apart by element type rather than by tag. It hands over the chosen option object
 * itself, so the view model receives a ValueOption or DropDownItem rather than a position. Any
 * change sets the result to OK and sets settingsChanged.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormPickerDropDownElement
import com.seldato.kformmaster.model.FormSegmentedElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.settings.SettingsThemeActivityViewModel.DropDownItem
import org.sydevio.retrogamecollector.ui.settings.SettingsThemeActivityViewModel.FormElement
import org.sydevio.retrogamecollector.ui.settings.SettingsThemeActivityViewModel.ValueOption

class SettingsThemeActivity : PGBaseActivity() {

    private lateinit var viewModel: SettingsThemeActivityViewModel
    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var formBuilder: FormBuildHelper
    /**
     * Set on the first change and never reset within this activity instance.
     */
    private var settingsChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pg_settings_activity)

        viewModel = SettingsThemeActivityViewModel(this, null)

        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(viewModel.settingViewModel)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                if (formElement is FormSegmentedElement<*>) {
                    // The cast holds because formElements builds segmented elements with
                    // ValueOption as their type parameter.
                    viewModel.didSelect(formElement.value as ValueOption)
                } else if (formElement is FormPickerDropDownElement<*>) {
                    // Likewise, drop-downs are built with DropDownItem as their type parameter.
                    viewModel.didSelect(formElement.value as DropDownItem)
                }
                setResult(Activity.RESULT_OK)
                settingsChanged = true
            }
        }

        //Init formbuilder
        formBuilder = FormBuildHelper(formListener, findViewById<RecyclerView>(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        // The index is used only as the drop-down's tag. Segmented elements get no tag because the
        // listener identifies them by type.
        return viewModel.inputs.mapIndexed { index, formElement ->
            when (formElement) {
                is FormElement.SegmentInput ->
                    FormSegmentedElement<ValueOption>().apply {
                        setOptions(formElement.segments)
                        title = formElement.title
                        // Preselects the view model's default so the control opens with a segment
                        // already chosen.
                        value = formElement.defaultValue
                        tintColor = resources.getColor(R.color.belizeHole)
                    }
                is FormElement.DropDownInput ->
                    FormPickerDropDownElement<DropDownItem>().apply {
                        dialogTitle = ""
                        setOptions(formElement.options)
                        value = formElement.defaultValue
                        title = formElement.title
                        tag = index
                    }
            }
        }
    }
}
