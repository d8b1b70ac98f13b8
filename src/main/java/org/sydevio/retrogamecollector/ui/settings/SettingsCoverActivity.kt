/*
 * Shows the cover settings as a form mixing switches and buttons, built from
 * SettingsCoverActivityViewModel.elements. onCreate reads the CollectorApp from the intent, builds
 * the view model and the navigation bar, then maps each element to a switch or button row keyed by
 * its list index. On a value change the index and Boolean go to viewModel.didSelect. When it
 * returns a non-null object, that object's show() is called, and the result becomes OK.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import com.seldato.kformmaster.model.FormSwitchElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

@Suppress("LocalVariableName")
class SettingsCoverActivity : PGBaseActivity() {

    companion object {
        const val inputCollectorApp = "collectorApp"
    }

    private lateinit var viewModel: SettingsCoverActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)

        // Canceled stays the result unless a form value changes.
        setResult(Activity.RESULT_CANCELED)
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp


        // A missing extra, or one that is not a CollectorApp, closes the screen before the
        // lateinit viewModel is used.
        if (collectorApp == null) {
            // Illegal call
            finish()
            return
        }

        // Viewmodel
        viewModel =
            SettingsCoverActivityViewModel(this, collectorApp)
        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(viewModel.settingViewModel)

        // Build form
        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // A value that is not a Boolean, such as a button row's title String, reaches
                // didSelect as false instead of throwing.
                viewModel.didSelect(formElement.tag, formElement.value as? Boolean ?: false)
                    ?.show()
                // OK is set even when didSelect returns null and nothing is shown.
                setResult(Activity.RESULT_OK)
            }
        }

        // formListener must be assigned before it is handed to the helper.
        formBuilder = FormBuildHelper(formListener, findViewById<RecyclerView>(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>>{
        // The when is used as a value and has no else branch, so it must cover every FormElement
        // kind, and a new kind needs a branch here.
        return viewModel.elements.mapIndexed { idx, element ->
            when (element) {
                is SettingsCoverActivityViewModel.FormElement.SwitchModel ->
                    FormSwitchElement<Boolean>().apply {
                        onValue = true
                        offValue = false
                        title = element.title
                        value = element.isOn
                        // The tag is the element's index in viewModel.elements, which didSelect
                        // receives back.
                        tag = idx
                    }
                is SettingsCoverActivityViewModel.FormElement.ButtonModel ->
                    FormButtonElement(idx).apply {
                        // The button's value is its title text, not a Boolean.
                        value = element.title
                    }
            }
        }
    }

    // Listener
    private lateinit var formBuilder: FormBuildHelper
    private lateinit var formListener: OnFormElementValueChangedListener
}
