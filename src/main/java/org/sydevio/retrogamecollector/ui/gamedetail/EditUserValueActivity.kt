/*
 * Lets the user edit their own listing for a game through a generated form with a rarity slider,
 * value fields, currency, sharing, reset and delete controls. onCreate reads a CollectorApp and a
 * Game from the intent, builds the view model and turns its formElements list into form widgets.
 * Each edit or button tap returns through formListener, which looks up the matching view-model
 * entry and passes the Action it gets back to handle. handle then rebuilds the form, closes the
 * screen, shows a dialog or opens currency settings, whose result comes back through
 * onActivityResult.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.content.Intent
import android.os.Bundle

import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import com.seldato.kformmaster.model.FormNumberEditTextElement
import com.seldato.kformmaster.model.FormSliderElement
import com.seldato.kformmaster.model.FormSwitchElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Currency
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.settings.SettingsCurrencyActivity
import org.sydevio.retrogamecollector.util.objectFor
import org.sydevio.retrogamecollector.viewmodel.EditUserValueActivityViewModel

class EditUserValueActivity : PGBaseActivity() {
    private lateinit var viewModel: EditUserValueActivityViewModel

    /**
     * The helper is replaced with a new instance each time the form is refreshed, so it is held in
     * a var.
     */
    private var formBuilder: FormBuildHelper? = null
    private lateinit var formListener: OnFormElementValueChangedListener

    companion object {
        const val intentInputGame = "game"
        const val inputCollectorApp = "collectorApp"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)

        // Both extras are required, and a missing or mistyped one finishes the activity before
        // viewModel is ever assigned.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp ?: run {
            finish()
            return
        }
        val game = intent.objectFor(intentInputGame) as? Game ?: run {
            finish()
            return
        }

        viewModel = EditUserValueActivityViewModel(
            this,
            game,
            collectorApp
        )

        // The Save button in the navigation bar goes through didTapSave, so its result is handled
        // like every other Action.
        findViewById<PGNavigationBarView>(R.id.navigationBarView)
            .configure(
                title = getString(R.string.myListing),
                rightButton = PGNavigationBarView.ButtonAction(
                    title = getString(R.string.save),
                    action = { didTapSave() }
                )
            )

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // Each widget's tag is the index of its entry in viewModel.formElements, as set in
                // formElements(), so a tag of 2 gives back the third entry.
                val formElementAsIdentifier = viewModel.formElements[formElement.tag]
                // A change whose value is null never reaches the view model.
                val value = formElement.value ?: return

                handle(viewModel.didUpdate(formElementAsIdentifier, value))
            }
        }
        formBuilder = FormBuildHelper(formListener, findViewById(R.id.formView), false)
        formBuilder!!.addFormElements(formElements())
    }

    override fun onResume() {
        super.onResume()

        if (!this::viewModel.isInitialized) {
            // Without a view model the screen cannot be shown, so restart the app.
            ActivityCoordinator.appRestart(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK) {
            return
        }

        // Only the currency picker's request code is acted on, and any other code falls through
        // silently.
        when (requestCode) {
            ActivityCoordinator.settingsCurrencyResultCode -> {
                if (data == null) {
                    return
                }

                val currency = data.objectFor(SettingsCurrencyActivity.intentResultCurrency) as Currency
                // The returned Action is dispatched the same way as one that comes from a form
                // edit.
                handle(viewModel.didUpdateCurrency(currency))
            }
        }
    }

    //region Functions
    private fun refreshFormElements() {
        // Refreshing builds a new helper from the view model's current state instead of patching
        // the existing widgets, so every shown value is rebuilt after each change.
        formBuilder = FormBuildHelper(formListener, findViewById(R.id.formView), false)
        formBuilder!!.addFormElements(formElements())
    }

    /**
     * Each view-model entry maps to exactly one widget type, and its index becomes the tag that
     * formListener relies on.
     */
    private fun formElements(): List<BaseFormElement<out Any>> {
        return viewModel.formElements.map { formElement ->
            when (formElement) {
                is EditUserValueActivityViewModel.FormElement.Rarity -> {
                    // The rarity slider spans 0 to 12, and its steps is also set to 12.
                    FormSliderElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.min = 0
                        this.max = 12
                        this.steps = 12

                        this.value = formElement.value
                        this.title = formElement.title
                    }
                }

                is EditUserValueActivityViewModel.FormElement.Loose -> {
                    FormNumberEditTextElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.title = formElement.title
                        // Numeric values become text through a string template, so a value of 12.5
                        // shows as "12.5" in the edit field.
                        this.value = "${formElement.value}"
                    }
                }

                is EditUserValueActivityViewModel.FormElement.Manual -> {
                    FormNumberEditTextElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.title = formElement.title
                        this.value = "${formElement.value}"
                    }
                }

                is EditUserValueActivityViewModel.FormElement.Complete -> {
                    FormNumberEditTextElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.title = formElement.title
                        this.value = "${formElement.value}"
                    }
                }

                is EditUserValueActivityViewModel.FormElement.Sealed -> {
                    FormNumberEditTextElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.title = formElement.title
                        this.value = "${formElement.value}"
                    }
                }

                is EditUserValueActivityViewModel.FormElement.ChangeCurrency -> {
                    // Button widgets carry their label in value rather than in title.
                    FormButtonElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.value = formElement.title
                    }
                }

                is EditUserValueActivityViewModel.FormElement.Reset -> {
                    FormButtonElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.value = formElement.title
                    }
                }

                is EditUserValueActivityViewModel.FormElement.Delete -> {
                    FormButtonElement(viewModel.formElements.indexOf(formElement)).apply {
                        this.value = formElement.title
                    }
                }

                is EditUserValueActivityViewModel.FormElement.ShareData -> {
                    // The switch maps off to false and on to true, so the value passed to
                    // didUpdate is a Boolean.
                    FormSwitchElement<Boolean>(viewModel.formElements.indexOf(formElement)).apply {
                        this.offValue = false
                        this.onValue = true
                        this.title = formElement.title
                        this.value = formElement.isActive
                    }
                }
            }
        }
    }

    /**
     * Every Action from the view model is dispatched here, and any case not listed falls into the
     * empty else branch.
     */
    private fun handle(action: EditUserValueActivityViewModel.Action) {
        when (action) {
            EditUserValueActivityViewModel.Action.Refresh -> {
                refreshFormElements()
            }
            EditUserValueActivityViewModel.Action.Close -> {
                finish()
            }
            EditUserValueActivityViewModel.Action.Error -> {
                viewModel.errorDialog.show()
            }
            EditUserValueActivityViewModel.Action.DeleteConfirmation -> {
                // Deletion runs only from the dialog's confirm callback, and the Action returned
                // by delete() is itself passed back into handle.
                viewModel.deleteDialog {
                    handle(viewModel.delete())
                }.show()
            }
            EditUserValueActivityViewModel.Action.ChangeCurrency -> {
                // The chosen currency arrives later in onActivityResult under
                // settingsCurrencyResultCode.
                ActivityCoordinator.openSettingsCurrency(this, false)
            }
            else -> {}
        }
    }

    /**
     * Saving returns an Action as well, so closing or showing an error after a save follows the
     * same dispatch path.
     */
    private fun didTapSave() {
        handle(viewModel.save())
    }
    //endregion
}
