/*
 * Shows a one-screen picker of overview sort modes. The view model supplies the header text, the
 * icon and one titled entry per mode, and this activity turns each entry into a button tagged with
 * its position in that list. Tapping any button passes the tag to the view model, which stores the
 * chosen mode; the activity then reports RESULT_OK and closes. The view model must exist before
 * the navigation bar and the form are set up, because both read from it.
 */
package org.sydevio.retrogamecollector.ui.overview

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

class OverviewSortActivity : PGBaseActivity() {
    /**
     * Lazy because the view model calls getString in its constructor, which needs an attached
     * context rather than one at field initialisation.
     */
    private val viewModel: OverviewSortActivityViewModel by lazy { OverviewSortActivityViewModel(this) }
    private val formListener: OnFormElementValueChangedListener = object : OnFormElementValueChangedListener {
        override fun onValueChanged(formElement: BaseFormElement<*>) {
            // The tag is the entry's index in viewModel.formElements, so didSelect can map it
            // straight back to a sort mode.
            viewModel.didSelect(formElement.tag)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
    private lateinit var formBuilder: FormBuildHelper

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)

        /* Setup view model. */
        this.viewModel // Fulfil lazy loading.

        /* Setup navigation bar. */
        findViewById<PGNavigationBarView>(R.id.navigationBarView).apply {
            configure(title = this@OverviewSortActivity.viewModel.headerTitle, description = this@OverviewSortActivity.viewModel.headerDescription, icon = this@OverviewSortActivity.viewModel.headerIcon)
        }

        /* Setup form. */
        this.formBuilder = FormBuildHelper(this.formListener, this.findViewById<RecyclerView>(R.id.formView), false)
        this.formBuilder.addFormElements(this.formElements())
    }
    //endregion

    //MARK: Helpers
    private fun formElements(): List<BaseFormElement<*>> = this.viewModel.formElements.map {
        when (it) {
            is OverviewSortActivityViewModel.FormElement.SortMode -> FormButtonElement(tag = this.viewModel.formElements.indexOf(it)).setValue(it.title)
        }
    }
}
