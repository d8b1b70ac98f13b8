/*
 * Shows the known currencies as button rows and returns the one the user taps to the caller. The
 * launching intent must carry a Mode under intentInputMode, which the view model uses for the
 * header text and to decide whether the pick is saved as the default. A tap on any row passes the
 * row's tag to the view model, puts its selectedCurrency into the result intent under
 * intentResultCurrency and finishes the activity, so each launch yields at most one choice.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Intent
import android.os.Bundle
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.addObject
import org.sydevio.retrogamecollector.util.objectFor

class SettingsCurrencyActivity : PGBaseActivity() {

    private lateinit var formBuilder: FormBuildHelper
    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var viewModel: SettingsCurrencyActivityViewModel

    companion object {
        const val intentInputMode = "mode"
        const val intentResultCurrency = "currency"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pg_settings_activity)

        // This hard cast throws if the mode is missing or of another type.
        val mode = getIntent().objectFor(intentInputMode) as SettingsCurrencyActivityViewModel.Mode
        viewModel = SettingsCurrencyActivityViewModel(this, mode)

        findViewById<PGNavigationBarView>(R.id.navigationBarView).configure(viewModel.headerTitle, null, null, viewModel.headerDescription, viewModel.headerIcon)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                viewModel.didSelect(formElement.tag)
                val result = Intent()
                result.addObject(intentResultCurrency, viewModel.selectedCurrency)
                setResult(RESULT_OK, result)
                finish()
            }
        }
        formBuilder = FormBuildHelper(formListener, findViewById(R.id.formView), false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        return viewModel.formElements.map {
            when (it) {
                is SettingsCurrencyActivityViewModel.FormElement.Currency -> {
                    // The tag is the row's position in formElements, which is also the index into
                    // currencyManager.currencies that didSelect reads. These elements are plain
                    // class instances, so indexOf matches this exact object.
                    val index = viewModel.formElements.indexOf(it)
                    FormButtonElement(index).setValue(it.title)
                }
            }
        }
    }

}
