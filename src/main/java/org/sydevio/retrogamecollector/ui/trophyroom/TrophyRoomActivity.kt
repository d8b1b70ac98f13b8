/*
 * Shows the owned games as shelves of covers, sorted by a chosen criterion, with a button that
 * exports a picture of the shelves. onCreate reads the CollectorApp from the intent and builds the
 * view model. It waits for the first layout of the shelf list so the measured width can decide how
 * many covers fit on a row. The sort buttons change the view model's sortMode and call updateView,
 * which checks the session and then installs a freshly built adapter. Taps on a cover come back
 * through didSelect, since the activity is the adapter's delegate.
 */
package org.sydevio.retrogamecollector.ui.trophyroom

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.joanzapata.iconify.widget.IconButton
import java.io.File
import java.io.FileOutputStream
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor
import org.sydevio.retrogamecollector.util.snapshot

class TrophyRoomActivity : AppCompatActivity(),
        TrophyRoomActivityAdapterDelegate {
    companion object {
        const val inputCollectorApp = "collectorApp"
    }

    /**
     * Set on the first layout pass and never reset, so the listener stays attached but only its
     * first call builds the shelves.
     */
    private var didLayoutView: Boolean = false
    /**
     * Width in pixels handed to the view model; replaced by the list's measured width on the first
     * layout pass.
     */
    private var measuredWidth: Int = 300

    private lateinit var viewModel: TrophyRoomActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trophyroom)

        // Without a CollectorApp the view model can't be built, so the screen closes; returning
        // here keeps the lateinit viewModel from being read uninitialised.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp ?: run {
            finish()
            return
        }
        viewModel = TrophyRoomActivityViewModel(this, collectorApp)

        val navigationBarView = findViewById<PGNavigationBarView>(R.id.navigationBarView)
        navigationBarView.configure(viewModel.title)

        // The shelves are built once, as soon as the list width is known
        val shelfView = findViewById<RecyclerView>(R.id.shelfView)
        shelfView.viewTreeObserver.addOnGlobalLayoutListener(
                ViewTreeObserver.OnGlobalLayoutListener {
                    // Every later layout, including the one caused by setting the adapter, returns
                    // here, so measuredWidth keeps its first value.
                    if (didLayoutView) {
                        return@OnGlobalLayoutListener
                    }
                    didLayoutView = true
                    measuredWidth = findViewById<RecyclerView>(R.id.shelfView).width
                    updateView()
        })

        // The view model sorts only while building an adapter, so each segment must call
        // updateView after changing sortMode for the new order to show.
        findViewById<RadioButton>(R.id.segmentMostRare).setOnClickListener {
            viewModel.sortMode = TrophyRoomActivityViewModel.SortMode.Rating
            updateView()
        }
        findViewById<RadioButton>(R.id.segmentMostValuable).setOnClickListener {
            viewModel.sortMode = TrophyRoomActivityViewModel.SortMode.Value
            updateView()
        }
        findViewById<RadioButton>(R.id.segmentUserScore).setOnClickListener {
            viewModel.sortMode = TrophyRoomActivityViewModel.SortMode.UserScore
            updateView()
        }

        val socialMediaButton = findViewById<IconButton>(R.id.socialMediaButton)
        socialMediaButton.setOnClickListener {
            didRequestExport()
        }
    }

    override fun onResume() {
        super.onResume()

        // A session that ended while the screen was in the background leads to an app restart
        // instead of showing stale shelves.
        if (!SessionManager.sessionActive()) {
            ActivityCoordinator.appRestart(this)
        }
    }

    private fun updateView() {
        if (!SessionManager.sessionActive()) {
            ActivityCoordinator.appRestart(this)
            return
        }

        // A new adapter re-reads and re-sorts the collection on every call; the delegate is set
        // before it is attached so taps reach didSelect.
        val adapter = viewModel.adapter(measuredWidth)
        findViewById<RecyclerView>(R.id.shelfView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.shelfView).isNestedScrollingEnabled = false
        adapter.delegate = this
        findViewById<RecyclerView>(R.id.shelfView).adapter = adapter
    }

    override fun didSelect(game: Game) {
        ActivityCoordinator.openGameDetail(game, viewModel.collectorApp, this)
    }

    /**
     * Draws the shelf list into a bitmap, writes it as a PNG in the cache directory and hands that
     * file to the export flow.
     */
    private fun didRequestExport() {
        val shelfView = findViewById<RecyclerView>(R.id.shelfView)

        val bmp = shelfView.snapshot()
        // A fixed file name means each export overwrites the previous image.
        val file = File(cacheDir, "trophyroom.png")
        // createNewFile returns false when the file already exists; the stream below truncates it
        // either way.
        file.createNewFile()
        val out = FileOutputStream(file)
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.flush()
        out.close()
        ActivityCoordinator.export(file, "Trophy Room", "Here's a look at my Trophy Room using Retro Game Collector for Android.", this, true)

        updateView()
    }
}
