/*
 * Shows a game's cover image, its tags, a position indicator and a loading bar, all drawn from a
 * GameCoverFragmentViewModel that must be supplied through configureWith. Taps on the cover go
 * straight to the delegate. The next button and the public cover options entry instead ask the
 * view model for an action type, which handleCoverAction turns into a redraw or a dialog. Photos
 * picked from the gallery or camera through Shutter come back as a file path, which goes to the
 * view model before the view is redrawn and the delegate is told. Activity results must be
 * forwarded to the stored Shutter listener for those photo requests to complete.
 */
package org.sydevio.retrogamecollector.ui.components

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.levibostian.shutter_android.Shutter
import com.levibostian.shutter_android.builder.ShutterResultCallback
import com.levibostian.shutter_android.builder.ShutterResultListener
import com.levibostian.shutter_android.vo.ShutterResult

import kotlinx.android.synthetic.main.game_cover_fragment.*

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.viewmodel.GameCoverFragmentViewModel

class GameCoverFragment : Fragment() {
    /**
     * Set only by configureWith; if it is still unset when updateView runs, the app is restarted
     * instead of anything being drawn.
     */
    private lateinit var viewModel: GameCoverFragmentViewModel

    /**
     * Gets cover taps and a notice after each cover add, removal, replacement or primary change;
     * while null, those events are dropped.
     */
    var delegate: GameCoverFragmentDelegate? = null
    /**
     * Keeps the latest camera or gallery request alive so onActivityResult can hand it the result;
     * each new request replaces it.
     */
    var shutterListener: ShutterResultListener? = null

    /**
     * Works before or after the view exists: without a view, drawing waits for onActivityCreated,
     * which calls updateView itself.
     */
    fun configureWith(viewModel: GameCoverFragmentViewModel)
    {
        this.viewModel = viewModel
        if (view != null) updateView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The next button reads viewModel only when tapped, so configureWith can still come after
        // this wiring but must come before the first tap.
        coverImageView.setOnClickListener { delegate?.didSelectCover(coverImageView) }
        nextButton.setOnClickListener { handleCoverAction(viewModel.didSelectNext()) }
        coverTagsRecyclerView.isNestedScrollingEnabled = false
        coverTagsRecyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        updateView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.game_cover_fragment, container, false)
    }

    /**
     * Draws the tags, indicator, loading bar and base cover at once, then swaps in the selected
     * cover whenever the view model delivers it.
     */
    private fun updateView()
    {
        // Local helper, so the delayed cover callback below can refresh the loading bar the same
        // way.
        fun updateProgressBar() { progressBar.visibility = if (viewModel.showLoadingIndicator) View.VISIBLE else View.GONE }

        // Without a view model the app state is lost, so restart
        if(!this::viewModel.isInitialized) { ActivityCoordinator.appRestart(this.context!!); return }

        // Tags are refreshed before they are read; an empty list hides the strip rather than
        // showing it empty.
        viewModel.updateTags()
        if(viewModel.tags.isNotEmpty())
        {
            coverTagsRecyclerView.isNestedScrollingEnabled = false
            // Each redraw builds a new adapter and layout manager instead of updating the existing
            // ones.
            coverTagsRecyclerView.adapter = GameCoverTagsRecyclerAdapter(this.context!!, viewModel.tags)
            coverTagsRecyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
            coverTagsRecyclerView.visibility = View.VISIBLE
        } else { coverTagsRecyclerView.visibility = View.GONE }

        coverIndexIndicator.text = viewModel.indicatorText()
        updateProgressBar()
        // The base cover stays as a placeholder until the selectedCover callback supplies the real
        // image.
        coverImageView.setImageDrawable(viewModel.baseCover())

        // The callback's work is posted to the main looper, so it also runs correctly if the view
        // model calls back from a background thread; the null check skips it once the fragment's
        // view is gone.
        viewModel.selectedCover { drawable ->
            if (coverImageView ==null) return@selectedCover

            val handler = Handler(Looper.getMainLooper())

            handler.post {
                coverImageView.setImageDrawable(drawable)
                updateProgressBar()
                // Indicator and loading bar are read again because the view model's state may have
                // changed by the time the drawable arrives.
                coverIndexIndicator.text = viewModel.indicatorText()
            }
        }
    }

    /**
     * Exhaustive over ActionType: Update only redraws, while the other two open a dialog.
     */
    private fun handleCoverAction(action: GameCoverFragmentViewModel.ActionType) {
        when (action) {
            GameCoverFragmentViewModel.ActionType.Update -> updateView()
            GameCoverFragmentViewModel.ActionType.RequestPhoto -> requestPhotoDialog()
            GameCoverFragmentViewModel.ActionType.CoverOptions -> { requestCoverOptionsDialog() }
        }
    }

    /**
     * Public entry point; the view model decides whether this opens the options dialog, the photo
     * dialog or just redraws.
     */
    fun coverOptionsDialog() { handleCoverAction(viewModel.actionForCoverMenu()) }

    /**
     * Buttons are shown in list order: add, then optionally set as main, replace and remove, then
     * cancel.
     */
    private fun requestCoverOptionsDialog()
    {
        val buttons = mutableListOf<PGDialog.ButtonContent>(
            // Add New Cover button
            PGDialog.ButtonContent(
                title = getString(R.string.addACover),
                action = {
                    requestPhotoDialog()
                }
            )
        )

        // Replace and remove appear only for custom covers, and set as main needs a second check,
        // so a cover can offer replace and remove without set as main.
        if(viewModel.shouldShowCustomCoverOptions()) {
            // Set As Main button (sets selected cover as main cover)
            if(viewModel.shouldShowSetAsMainCoverOption())
            {
                // The view model changes first so the redraw shows the new main cover, and only
                // then is the delegate told.
                buttons.add(
                    PGDialog.ButtonContent(
                        title = getString(R.string.coverOptionsMain),
                        type = PGDialog.ButtonType.Neutral,
                        action = {
                            viewModel.didRequestMakePrimaryCover()
                            updateView()
                            delegate?.didUpdateCover()
                        }
                    )
                )
            }

            // Replacing is a deletion followed by the photo dialog, so the cover is already
            // removed and the delegate already told before a new photo is chosen.
            buttons.addAll(
                listOf(
                    // Replace Currently Selected Cover button
                    PGDialog.ButtonContent(
                        title = getString(R.string.replaceCurrentCover),
                        action = {
                            viewModel.didRequestCoverDeletion()
                            updateView()
                            delegate?.didUpdateCover()
                            requestPhotoDialog()
                        }
                    ),
                    // Remove Cover button
                    PGDialog.ButtonContent(
                        title = getString(R.string.removeCurrentCover),
                        type = PGDialog.ButtonType.Destructive,
                        action = {
                            viewModel.didRequestCoverDeletion()
                            updateView()
                            delegate?.didUpdateCover()
                        }
                    )
                )
            )
        }

        // Cancel button
        buttons.add(
            PGDialog.ButtonContent(
                title = getString(R.string.cancel),
                type = PGDialog.ButtonType.Neutral,
                action = null
            )
        )

        // The cancel button has a null action, so choosing it only closes the dialog.
        PGDialog(
            this.context!!,
            getString(R.string.customCoverTitle),
            getString(R.string.coverOptionsInfo),
            buttons
        ).show()
    }

    /**
     * Both photo sources end in handleNewCustomCover when Shutter returns a non-null path.
     */
    private fun requestPhotoDialog()
    {
        PGDialog(
            this.context!!,
            getString(R.string.customCoverTitle),
            getString(R.string.photoOptionsInfo),
            listOf(
                PGDialog.ButtonContent(
                    title = getString(R.string.photoOptionsLibrary),
                    action = {
                        takePhoto(fromCamera = false)
                    }
                ),
                PGDialog.ButtonContent(
                    title = getString(R.string.photoOptionsCamera),
                    action = {
                        takePhoto(fromCamera = true)
                    }
                ),
                PGDialog.ButtonContent(
                    title = getString(R.string.cancel),
                    type = PGDialog.ButtonType.Neutral,
                    action = null
                )
            )
        ).show()
    }

    /**
     * Assumes camera permission is already granted; the photo is saved to app-private internal
     * storage, and a result without a path is ignored.
     */
    fun takePhotoFromCamera() {
        shutterListener = Shutter.with(this)
            .takePhoto()
            .usePrivateAppInternalStorage()
            .snap(object : ShutterResultCallback {
                override fun onComplete(result: ShutterResult) {
                    val path = result.absoluteFilePath
                    if (path != null) {
                        handleNewCustomCover(path)
                    }
                }

                override fun onError(
                    humanReadableErrorMessage: String,
                    error: Throwable
                ) {
                }
            })
    }

    private fun takePhoto(fromCamera: Boolean) {
        if(fromCamera) {
            // Without permission this only asks for it, with request code 0, and no photo is
            // taken; the camera starts here only when permission was already granted.
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(),
                    arrayOf(Manifest.permission.CAMERA),
                    0)
            }
            else takePhotoFromCamera()
        } else {
            // You would get an image from gallery.
            shutterListener = Shutter.with(this)
                .getPhotoFromGallery()
                .usePrivateAppInternalStorage()
                .snap(object : ShutterResultCallback {
                    override fun onComplete(result: ShutterResult) {
                        val path = result.absoluteFilePath
                        if (path != null) {
                            handleNewCustomCover(path)
                        }
                    }

                    override fun onError(
                        humanReadableErrorMessage: String,
                        error: Throwable
                    ) {
                    }
                })
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        shutterListener?.onActivityResult(requestCode, resultCode, data) //pass along activity result in order for camera and gallery requests to be handled
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The view model stores the path first so the redraw shows the new cover, then the delegate is
     * told.
     */
    private fun handleNewCustomCover(path: String)
    {
        viewModel.didAddNewCover(path)
        updateView()
        delegate?.didUpdateCover()
    }
}
