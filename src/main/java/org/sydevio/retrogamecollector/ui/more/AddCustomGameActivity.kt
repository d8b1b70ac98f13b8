/*
 * Shows a form for adding or editing a custom game that belongs to one collector app. The screen
 * cannot run without that app, which comes from the launch intent. The view model supplies the
 * header texts, the form inputs and the save logic. The activity turns the view model's inputs
 * into form elements, and a listener sends each edited value back to the view model, keyed by the
 * element's position. The navigation bar's right button calls validateAndSave and ends the
 * activity with RESULT_OK only when that call returns null.
 */
package org.sydevio.retrogamecollector.ui.more

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormPickerDropDownElement
import com.seldato.kformmaster.model.FormSingleLineEditTextElement
import com.seldato.kformmaster.model.FormSwitchElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

class AddCustomGameActivity : PGBaseActivity() {
    private lateinit var viewModel: AddCustomGameActivityViewModel
    private var formListener: OnFormElementValueChangedListener? = null
    private lateinit var formBuilder: FormBuildHelper

    companion object {
        const val intentInputGame = "game"
        const val inputCollectorApp = "collectorApp"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)
        // Canceled is set first as the default result, so leaving by back or by the early finish
        // below reports no save; only the successful save path replaces it.
        setResult(Activity.RESULT_CANCELED)
        // The collector app extra is required; if it is missing or of another type the screen
        // closes at once and viewModel is never initialised.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        if (collectorApp == null) {
            finish()
            return
        }
        // The game extra is optional and becomes null when it is absent or of another type.
        viewModel = AddCustomGameActivityViewModel(
            activity = this,
            editableGame = intent.objectFor(intentInputGame) as? Game,
            collectorApp = collectorApp
        )
        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(
            title = viewModel.headerTitle,
            rightButton = PGNavigationBarView.ButtonAction(viewModel.headerRightButtonTitle, {
                // A non-null result from validateAndSave is shown and the screen stays open; a
                // null result counts as success, so the activity returns RESULT_OK with an empty
                // Intent and finishes.
                viewModel.validateAndSave()?.let {
                    it.show()
                } ?: kotlin.run {
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            }),
            description = viewModel.headerDescription,
            icon = viewModel.headerIcon
        )

        // The listener is dispatched by element type: text and drop-down elements pass their tag,
        // the input index set in formElements, together with the new value.
        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                when (formElement) {
                    is FormSingleLineEditTextElement -> {
                        viewModel.didUpdate(formElement.tag, formElement.value)
                    }
                    is FormSwitchElement -> {
                        // The switch's current value is passed on, so turning it off disables
                        // reporting again.
                        viewModel.setShouldReport(formElement.value == true)
                    }
                    is FormPickerDropDownElement -> {
                        viewModel.didUpdate(formElement.tag, formElement.value)
                    }
                }
            }
        }

        // The builder is created only after viewModel and the listener exist, because the elements
        // read viewModel.inputs and every change calls into viewModel.
        formBuilder = FormBuildHelper(formListener, findViewById<RecyclerView>(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, including a return from the background, so an ended
        // session sends the user through an app restart.
        if (!SessionManager.sessionActive()) {
            ActivityCoordinator.appRestart(this)
        }
    }

    // Each form element is tagged with its input index so value changes map back to the view model
    private fun formElements(): List<BaseFormElement<*>> {
        // The output keeps the order of viewModel.inputs, so tag i always refers to inputs[i]; the
        // third input, for example, gets tag 2.
        return viewModel.inputs.mapIndexed { index, input ->
            when (input) {
                is AddCustomGameActivityViewModel.FormElement.TextInput -> {
                    val element = FormSingleLineEditTextElement()
                    element.title = input.title
                    element.value = input.defaultValue
                    element.tag = index
                    element
                }
                is AddCustomGameActivityViewModel.FormElement.SwitchInput -> {
                    val element = FormSwitchElement<Boolean>()
                    // The switch maps on and off to true and false and always starts off without
                    // reading a default from the input, so reporting stays false until the user
                    // turns the switch on.
                    element.onValue = true
                    element.offValue = false
                    element.title = input.title
                    element.value = false
                    element.tag = index
                    element
                }
                is AddCustomGameActivityViewModel.FormElement.DropDownInput -> {
                    val element = FormPickerDropDownElement<String>()
                    element.dialogTitle = ""
                    element.options = input.options
                    element.value = input.defaultValue
                    element.title = input.title
                    element.tag = index
                    element
                }
            }
        }
    }
}
