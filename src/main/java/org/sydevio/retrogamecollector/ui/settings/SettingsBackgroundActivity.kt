/*
 * Shows one switch for each entry in SettingsBackgroundActivityViewModel.switches, using a form
 * built on the screen's RecyclerView. When a switch is toggled, its position and new value go to
 * viewModel.didSelect. The activity result is then set to OK, and after 150 ms the form is rebuilt
 * from the view model so every switch reflects its current state. The result starts as CANCELED,
 * so closing the screen without toggling anything reports no change.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormSwitchElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView

class SettingsBackgroundActivity : PGBaseActivity() {
    private lateinit var viewModel: SettingsBackgroundActivityViewModel
    private var formBuilder: FormBuildHelper? = null
    private lateinit var formListener: OnFormElementValueChangedListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)
        setResult(Activity.RESULT_CANCELED)
        viewModel = SettingsBackgroundActivityViewModel(this, null)
        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(viewModel.settingViewModel)

        // Form Listener
        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // Set
                val index = formElement.tag as Int
                viewModel.didSelect(index, formElement.value as Boolean)
                setResult(Activity.RESULT_OK)

                // rebuild the form after a short delay
                val handler = Handler()
                // The Handler is tied to the looper of the thread running this callback, so
                // resetForm runs on that thread once the 150 ms delay has passed.
                handler.postDelayed({ resetForm() }, 150)
            }
        }

        resetForm()
    }

    private fun resetForm() {
        // Form Builder
        val recyclerView = findViewById<RecyclerView>(R.id.formView)
        // Each reset makes a new FormBuildHelper on the same RecyclerView, and its elements
        // replace what the previous helper showed.
        formBuilder = FormBuildHelper(formListener, recyclerView, false)

        // Add elements to the form
        formBuilder?.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        // Each element keeps its index as the tag and starts at the model's isOn value, so a
        // rebuilt form matches the view model.
        return viewModel.switches.mapIndexed { idx, model ->
            val uiModel = model as SettingsBackgroundActivityViewModel.SwitchModel

            // Add a switch element
            FormSwitchElement<Boolean>().apply {
                // Set the value for ON
                onValue = true

                // Set the value for OFF
                offValue = false

                // Set the title
                title = uiModel.title

                // Set the default value
                value = uiModel.isOn

                // save identifier
                tag = idx
            }
        }
    }
}
