/*
 * Shows an editable settings form for a custom console type and saves it through
 * CustomConsoleConfigActivityViewModel. onCreate reads the collector app and console type from the
 * intent and builds the view model. It then turns the model's inputs into form rows. Each form
 * change goes to the view model's didUpdate, keyed by the row's index. updateView then refreshes
 * the spinner and navigation bar from the view model. The navigation bar's right button runs
 * validateAndSave. The activity reports RESULT_OK only when that save ends with no dialog to show.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import com.seldato.kformmaster.model.FormPickerDropDownElement
import com.seldato.kformmaster.model.FormSingleLineEditTextElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.objectFor

class CustomConsoleConfigActivity : PGBaseActivity() {

    companion object {
        /**
         * Intent extra keys read with objectFor in onCreate; callers must store the matching
         * objects under these names.
         */
        const val inputCollectorApp = "collectorApp"
        const val inputCollectionType = "collectionType"
    }

    lateinit var viewModel: CustomConsoleConfigActivityViewModel
    private lateinit var formBuilder: FormBuildHelper
    private lateinit var formListener: OnFormElementValueChangedListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)
        // Defaults the result to cancelled, so leaving by back or by the delete path reports no
        // change; only a successful save overrides it.
        setResult(Activity.RESULT_CANCELED)

        // The safe cast yields null if the extra is missing or of another type, and the view model
        // receives that null as is.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        val collectionType = intent.objectFor(inputCollectionType) as? CollectorApp.CustomConsoleType
        viewModel = CustomConsoleConfigActivityViewModel(
                context = this, collectorApp = collectorApp, collectionType = collectionType)

        /// populate form
        updateView()
        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                when (formElement) {
                    is FormSingleLineEditTextElement -> {
                        // The tag is the row's position in viewModel.inputs, so the view model
                        // identifies the field by index; the two callbacks are no-ops for plain
                        // edits.
                        viewModel.didUpdate(formElement.tag, formElement.value, {}, { _ -> })
                        updateView()
                    }
                    is FormPickerDropDownElement<*> -> {
                        val value = formElement.value
                        viewModel.didUpdate(formElement.tag, value, {}, { _ -> })
                        updateView()
                    }
                    is FormButtonElement -> {
                        // Deletion asks for confirmation first. After didUpdate, a null dialog in
                        // the second callback closes the activity, while a non-null one is shown
                        // to the user.
                        PGDialog.yesno(this@CustomConsoleConfigActivity,
                                getString(R.string.delete),
                                getString(R.string.areYouSure),
                                destructiveYes = true,
                                confirmationAction = {
                                    updateView()
                                    viewModel.didUpdate(formElement.tag, formElement.value, { updateView() }, { dlg ->
                                        updateView()
                                        if (dlg == null) {
                                            finish()
                                        } else {
                                            dlg.show()
                                        }
                                    })
                                }).show()
                    }
                }
            }
        }
        val formRecyclerView = findViewById<RecyclerView>(R.id.formView)
        // Form rows are added only after the listener exists, because FormBuildHelper is
        // constructed with it.
        formBuilder = FormBuildHelper(formListener, formRecyclerView,false)
        formBuilder.addFormElements(formElements())
    }

    fun updateView() {
        // Re-read on every call, so each update call mirrors the current showSpinner flag.
        findViewById<LinearLayout>(R.id.loadingIndicator).visibility = if (viewModel.showSpinner) View.VISIBLE else View.GONE

        val navBar = findViewById<PGNavigationBarView>(R.id.navigationBarView)
        navBar.configure(viewModel.headerTitle, null,
                PGNavigationBarView.ButtonAction(viewModel.headerRightButtonTitle, {
                    updateView()
                    // A null dialog from validateAndSave means the save succeeded: the activity
                    // returns RESULT_OK with an empty intent. Otherwise the dialog is shown and
                    // the activity stays open.
                    viewModel.validateAndSave({ updateView() }, { dlg ->
                        updateView()
                        if (dlg == null) {
                            val intent = Intent()
                            setResult(RESULT_OK, intent)
                            finish()
                        } else {
                            dlg.show()
                        }
                    })
                }), viewModel.headerDescription, viewModel.iconImage()
        )
    }

    private fun formElements(): List<BaseFormElement<*>> {
        // Each view model input becomes one form row, in the same order. The index i is stored as
        // the tag that the listener passes back to didUpdate.
        return viewModel.inputs.mapIndexed{i, element -> when (element) {
            is CustomConsoleConfigActivityViewModel.FormElement.TextInput -> {
                FormSingleLineEditTextElement().apply {
                    title = element.title
                    value = element.defaultValue
                    tag = i
                }
            }
            is CustomConsoleConfigActivityViewModel.FormElement.DropDownInput -> {
                FormPickerDropDownElement<CustomConsoleConfigActivityViewModel.DropDownItem>().apply {
                    // An empty picker dialog title; the row's own title is set separately below.
                    dialogTitle = ""
                    options = element.options
                    value = element.defaultValue
                    title = element.title
                    tag = i
                }
            }
            is CustomConsoleConfigActivityViewModel.FormElement.Delete -> {
                FormButtonElement().apply {
                    // The delete row shows element.title as its button text on a coloured
                    // background.
                    backgroundColor = resources.getColor(R.color.alizarin)
                    valueTextColor = resources.getColor(R.color.clouds)
                    value = element.title
                    tag = i
                }
            }
        }}
    }
}
