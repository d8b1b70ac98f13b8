/*
 * Shows the sort options for one collection and reports back whether they changed. It first checks
 * for an active session, then reads a CollectorApp and a CollectionType from the launching intent,
 * finishing early if either check fails. It builds a CollectionSortActivityViewModel, then fills
 * the navigation bar and recycler view from it. The right bar button closes the screen, attaching
 * the collection type as a RESULT_OK result only when the view model reports changed data.
 */
package org.sydevio.retrogamecollector.ui.collectionlist

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.addObject
import org.sydevio.retrogamecollector.util.objectFor

class CollectionSortActivity : PGBaseActivity() {
    companion object {
        const val intentCollectionType = "collectionType"
        const val inputCollectorApp = "collectorApp"
    }

    /**
     * Assigned only after the session and intent checks pass, so the early-return paths never
     * touch it.
     */
    private lateinit var viewModel: CollectionSortActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, or those lookups find no
        // views.
        setContentView(R.layout.activity_collection_sorting)

        // Session management
        if (!SessionManager.sessionActive()) {
            // Returning here keeps the rest of setup from running in an inactive session.
            ActivityCoordinator.appRestart(this)
            return
        }

        // Data processing
        val activityData = intent.objectFor(inputCollectorApp) as? CollectorApp
        if (activityData == null) {
            // No collector app passed in, finish the activity.
            finish()
            return
        }

        // Unlike the CollectorApp, this extra is cast without a null check, so callers must always
        // supply a CollectionType under this key.
        val collectionType = intent.objectFor(CollectionSortActivity.intentCollectionType) as CollectionType
        // Whenever the view model invokes this callback, the recycler view gets a freshly built
        // adapter, because each adapter's rows are fixed when it is created.
        viewModel = CollectionSortActivityViewModel(this, collectionType, activityData) {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = viewModel.adapter()
        }

        // Data Display
        findViewById<PGNavigationBarView>(R.id.navigationBar).configure(
            title = viewModel.headerTitle,
            rightButton = PGNavigationBarView.ButtonAction(
                viewModel.headerRightButtonTitle,
                {
                    // If nothing changed, no result is set, so the caller receives the default
                    // cancelled result and no collection type.
                    if (viewModel.didChangeData) {
                        val intent = Intent()
                        intent.addObject(intentCollectionType, collectionType)
                        setResult(RESULT_OK, intent)
                    }
                    this.finish()
                }
            ),
            description = viewModel.headerDescription,
            icon = viewModel.headerIcon
        )

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // The layout manager is set only once, here, while the adapter may be replaced later by
        // the view model callback.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = viewModel.adapter()
    }
}
