/*
 * Shows an editable copy of a collection filter as a form of switches and hands the edited filter
 * back to the caller. The caller puts a CollectionFilter in the launching intent under the
 * intentFilter key. onCreate wraps it in a GlobalFilterViewModel, and the listener sends each
 * switch change to that model, which updates its own copy. Tapping save returns the copy under the
 * same key with RESULT_OK. The only setResult call is in that save action, so leaving the screen
 * any other way returns no filter and the caller keeps its own.
 */
package org.sydevio.retrogamecollector.ui.globallist

import android.content.Intent
import android.os.Bundle

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.addObject
import org.sydevio.retrogamecollector.util.objectFor

class GlobalFilterActivity : PGBaseActivity() {
    private lateinit var formBuilder: FormBuildHelper
    private lateinit var formListener: OnFormElementValueChangedListener

    private var viewModel: GlobalFilterViewModel? = null

    companion object {
        /**
         * Key used both to read the incoming filter and to write the edited one into the result
         * intent, so the caller must use this same key in both directions.
         */
        const val intentFilter = "filter"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pg_settings_activity)

        val filter = intent.objectFor(intentFilter) as CollectionFilter
        val model = GlobalFilterViewModel(originalFilter = filter, context = this)
        viewModel = model

        val navBar : PGNavigationBarView = findViewById(R.id.navigationBarView)
        navBar.configure(
            title = getString(R.string.filter),
            rightButton = PGNavigationBarView.ButtonAction(
                title = getString(R.string.save),
                action = {
                    val intent = Intent()
                    intent.addObject(intentFilter, model.filter)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            ),
            description = getString(R.string.filterDescription),
            icon = IconDrawable(this, FontAwesomeIcons.fa_filter).colorRes(R.color.clouds).actionBarSize()
        )

        // Forwards every value change from the form library to the model as soon as it happens;
        // the model is the only place the edited state lives, which is why save reads model.filter
        // rather than the form.
        formListener = object: OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                model.didUpdate(formElement)
            }
        }

        formBuilder = FormBuildHelper(
            listener = formListener,
            formRecyclerView = findViewById(R.id.formView),
            false
        )

        formBuilder.addFormElements(model.formElements)
    }
}
