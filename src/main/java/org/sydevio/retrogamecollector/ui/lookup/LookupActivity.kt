/*
 * Shows lookup results for a view model and collector app passed in the launching intent, and
 * closes at once if either is missing. Typing in the search field scrolls to the top and reruns
 * the search, and the view model's onUpdate callback then refreshes the list, navigation bar and
 * attribution. Adding a result asks for confirmation, creates a custom game with the result's
 * publisher, and downloads its cover to the cache before storing it.
 */
package org.sydevio.retrogamecollector.ui.lookup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import java.io.File
import kotlinx.android.synthetic.main.activity_lookup.*
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.DownloadManager
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.datasource.ColorPalette
import org.sydevio.retrogamecollector.datasource.CoversDatasource
import org.sydevio.retrogamecollector.datasource.LookupDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.util.OverlayNotification
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.formatted
import org.sydevio.retrogamecollector.util.objectFor

class LookupActivity : AppCompatActivity(), LookupRecyclerAdapterDelegate
{
    private var viewModel: LookupViewModel? = null
    private var collectorApp: CollectorApp? = null
    private var adapter: LookupRecyclerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lookup)

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = LookupRecyclerAdapter(this)
        adapter!!.delegate = this
        recyclerView.adapter = adapter
        recyclerView.setPadding(0, 0, 0, 0)

        // Both extras are read under the companion object's keys; a value of the wrong type
        // becomes null and ends the activity.
        val viewModel = intent.objectFor(inputViewModel) as? LookupViewModel
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        this.collectorApp = collectorApp
        this.viewModel = viewModel
        if (viewModel == null || collectorApp == null) {
            finish()
            return
        }
        // Set before the first updateView so that later search results redraw the screen.
        viewModel.onUpdate = {
            updateView()
        }
        updateView()

        searchField.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                // Jumps to the top first so the new results are seen from their start.
                recyclerView.scrollToPosition(0)
                viewModel.search(s?.toString())
            }
        })

        contentContainer.setBackgroundColor(resources.getColor(ColorPalette.CollectionListBackground.color()))
    }

    private fun updateView()
    {
        val viewModel = viewModel ?: return
        adapter?.update(viewModel.cellTypes)

        navigationBar.configure(
            viewModel.title,
            description = viewModel.headerDescription(),
            icon = viewModel.icon()
        )
        // The listener calls attribution() when clicked, so it opens the link current at click
        // time.
        attributionContainer.setOnClickListener {
            ActivityCoordinator.openUrl(this, viewModel.attribution().link)
        }
        attributionLabel.text = viewModel.attribution().text
    }

    // LookupRecyclerAdapterDelegate

    override fun didAddContent(result: LookupDatasource.Result)
    {
        // Without a collector app nothing is asked or added.
        val collectorApp = collectorApp ?: return
        PGDialog.yesno(this, getString(R.string.add), formatted(getString(R.string.addItemQuestion), listOf(result.title))) {
            val manager = SessionManager.collectionManager(collectorApp)
            // The publisher is the text of the first Publisher info item, or empty if there is
            // none.
            val publisher = result.infoItems.firstOrNull {
                it.infoItemType == LookupDatasource.InfoItemType.Publisher
            }?.text ?: ""
            val game = manager.addCustomGame(result.title, publisher, GameMediaType.Game)
            // The large image is preferred; with neither URL the game is added without a cover.
            val imageUrl = result.largeImageUrl ?: result.imageUrl
            if (imageUrl != null) {
                // the cover is downloaded to a temporary file in the cache and removed once stored
                val localFilename = "${game.mediaId}.tmp"
                DownloadManager.download(imageUrl, localFilename, cacheDir.path, {
                    // nothing
                }, {
                    // Rebuilds the path the download wrote to, from the same cache directory and
                    // file name passed to download.
                    val localURI = "${cacheDir.path}/$localFilename"
                    val datasource = CoversDatasource(game, collectorApp)
                    datasource.addCustomCover(localURI)
                    File(localURI).delete()
                }, {
                    // nothing
                })
            }

            // Shown as soon as the download has been started, not from its completion callback.
            OverlayNotification.display(contentContainer, layoutInflater, FontAwesomeIcons.fa_check, result.title, OverlayNotification.State.Success)
        }.show()
    }

    companion object
    {
        // Intent extra keys that callers must use for the view model and the collector app.
        const val inputViewModel = "inputViewModel"
        const val inputCollectorApp = "inputCollectorApp"
    }
}
