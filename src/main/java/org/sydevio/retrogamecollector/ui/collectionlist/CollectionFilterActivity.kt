/*
 * Lets the user edit a collection filter in a form and hands the edited filter back to the screen
 * that opened it. onCreate reads the collector app, collection type and filter from the launching
 * intent, and finishes at once if the app is missing. It then builds a view model that supplies
 * the navigation bar text and the form elements. Form edits go straight to the view model.
 * Publisher and list choices open a separate selection screen, and onActivityResult matches that
 * screen's request code to pass the chosen index back. Tapping the right header button returns the
 * collection type and the view model's current filter with RESULT_OK.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.CollectionFilter
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.components.PGSelectFromListActivity
import org.sydevio.retrogamecollector.util.addObject
import org.sydevio.retrogamecollector.util.objectFor

class CollectionFilterActivity : PGBaseActivity() {

    /**
     * Created in onCreate over the formView RecyclerView, using the view model's form elements.
     */
    private var formBuilder: FormBuildHelper? = null

    internal lateinit var viewModel: CollectionFilterActivityViewModel
    /**
     * Request code returned by the most recent list selection launch; onActivityResult compares
     * incoming request codes against it.
     */
    private var listsActivityResultCode: Int = 0
    /**
     * Request code returned by the most recent publisher selection launch, matched in
     * onActivityResult.
     */
    private var publisherActivityResultCode: Int = 0
    private var formListener: OnFormElementValueChangedListener? = null
    /**
     * Remembers the inverse flag of the latest list request, because the selection result only
     * carries an index and didSelectList needs both.
     */
    private var selectingInverseList: Boolean = false

    companion object {
        const val inputCollectorApp = "collectorApp"
        const val intentCollectionType = "collectionType"
        const val intentFilter = "filter"
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pg_settings_activity)

        // A missing or wrongly typed app ends the activity with no result set.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        if (collectorApp == null) {
            finish()
            return
        }
        // Unlike the app, the type and filter are cast without a null check, so the caller must
        // always supply both.
        val collectionType = intent.objectFor(intentCollectionType) as CollectionType
        val filter = intent.objectFor(intentFilter) as CollectionFilter

        // The two callbacks read viewModel only when they run, which is after this assignment, so
        // referring to viewModel inside its own constructor arguments is sound.
        viewModel =
            CollectionFilterActivityViewModel(
                context = this,
                collectorApp = collectorApp,
                collectionType = collectionType,
                sourceFilter = filter,
                onRequestPublisher = {
                    publisherActivityResultCode = ActivityCoordinator.openGenericListSelection(
                        activity = this,
                        title = viewModel.publisherChooserTitle,
                        itemList = viewModel.publishers
                    )
                },
                onRequestListId = { inverse, listValues ->
                    selectingInverseList = inverse
                    listsActivityResultCode = ActivityCoordinator.openGenericListSelection(
                        activity = this,
                        title = viewModel.listsChooserTitle,
                        itemList = listValues
                    )
                }
            )

        // Configure navigation bar.
        val headerRightButtonAction = PGNavigationBarView.ButtonAction(
            title = viewModel.headerRightButtonTitle,
            action = {
                val intent = Intent()
                intent.addObject(intentCollectionType, collectionType)
                intent.addObject(intentFilter, viewModel.filter)
                this.setResult(RESULT_OK, intent)
                finish()
            }
        )
        findViewById<PGNavigationBarView>(R.id.navigationBarView)
            .configure(
                title = viewModel.headerTitle,
                rightButton = headerRightButtonAction,
                description = viewModel.headerDescription,
                icon = viewModel.headerIcon
            )

        // Build form.
        formListener = object : OnFormElementValueChangedListener {
            // Forwards every value change to the view model, which keeps the working filter that
            // the header button later returns.
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                viewModel.didUpdate(formElement)
            }
        }
        val formView = findViewById<RecyclerView>(R.id.formView)
        // The non-null assertion holds because formListener is assigned just above.
        formBuilder = FormBuildHelper(formListener!!, formView, false)
        formBuilder?.addFormElements(viewModel.formElements)
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed selection is ignored, so the view model keeps its earlier choice.
        if (resultCode != RESULT_OK) {
            return
        }

        // Each branch is picked by comparing the request code with the stored codes, and the first
        // branch that matches wins.
        when (requestCode) {
            publisherActivityResultCode -> {
                // Expects the selection screen to return an Int index under intentSelectedItem.
                val index = data?.objectFor(PGSelectFromListActivity.intentSelectedItem) as Int
                viewModel.didSelectPublisher(index = index)
            }

            listsActivityResultCode -> {
                val index = data?.objectFor(PGSelectFromListActivity.intentSelectedItem) as Int
                // Passes along the inverse flag saved when this list selection was requested.
                viewModel.didSelectList(index = index, inverse = selectingInverseList)
            }
        }
    }
}
