/*
 * Shows one entry's details and turns user edits into calls on a GameDetailsFragmentViewModel.
 * These details are the release date, two five-star ratings, cart info, copies, a note and an
 * optional wiki summary. The layout is inflated in onCreateView, and listeners are attached in
 * onActivityCreated. The host must then call configureWithViewModel once the view exists, which
 * fills every field and starts the wiki load. Every listener reads viewModel, so a user edit made
 * before configuration throws.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.joanzapata.iconify.widget.IconButton
import com.willy.ratingbar.ScaleRatingBar
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.afterTextChanged
import org.sydevio.retrogamecollector.util.disableAutoKeyboardPopup
import org.sydevio.retrogamecollector.viewmodel.GameDetailsFragmentViewModel

class GameDetailsFragment : Fragment() {
    /**
     * Optional host listener. Only edits to the copies field are reported to it.
     */
    var delegate: GameDetailsFragmentDelegate? = null
    /**
     * Assigned only in configureWithViewModel. Until then, any access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GameDetailsFragmentViewModel

    // Lifecycle
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.game_details_fragment, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Ratings
        val conditionRB = requireView().findViewById<ScaleRatingBar>(R.id.conditionRatingBar)
        // Programmatic changes are skipped, such as the rating set in configureWithViewModel, so
        // they are not written back. A user rating is truncated to Int, so 3.5 becomes 3.
        conditionRB.setOnRatingChangeListener { _, rating, fromUser ->
            if (!fromUser)
                return@setOnRatingChangeListener
            viewModel.didUpdateCondition(rating.toInt())
        }
        val userScoreRB = requireView().findViewById<ScaleRatingBar>(R.id.userScoreRatingBar)
        // Same user-only filtering and Int truncation as the condition bar.
        userScoreRB.setOnRatingChangeListener { _, rating, fromUser ->
            if (!fromUser)
                return@setOnRatingChangeListener
            viewModel.didUpdateUserScore(rating.toInt())
        }

        // Edit texts
        val cartEt = requireView().findViewById<EditText>(R.id.cartInfoEditText)
        cartEt.afterTextChanged {
            viewModel.didUpdateCartInfoText(it)
        }
        val copiesEt = requireView().findViewById<EditText>(R.id.copiesEditText)
        // Copies is the only edit that also tells the delegate, and it does so after the view
        // model has the new text.
        copiesEt.afterTextChanged {
            viewModel.didUpdateCopies(it)
            delegate?.didUpdate()
        }
        val noteEt = requireView().findViewById<EditText>(R.id.noteEditText)
        noteEt.afterTextChanged {
            viewModel.didUpdateNote(it)
        }

        // PID info
        val pidCardBadge = requireView().findViewById<CardView>(R.id.cartInfoBadge)
        // Badge and label open the same dialog, and showPidInfo does nothing while the badge is
        // hidden.
        pidCardBadge.setOnClickListener {
            showPidInfo()
        }
        val pidLabel = requireView().findViewById<TextView>(R.id.cartInfoLabel)
        pidLabel.setOnClickListener {
            showPidInfo()
        }

        // Wiki
        val wikiButton = requireView().findViewById<IconButton>(R.id.wikiButton)
        // Does nothing once the fragment has no context or when the view model has no wiki URL.
        wikiButton.setOnClickListener { _ ->
            context ?: return@setOnClickListener
            val urlStr = viewModel.wikiUrl ?: return@setOnClickListener
            ActivityCoordinator.openUrl(requireContext(), urlStr)
        }

        // Disable keyboard popups when this fragment appears
        val baseLayout = requireView().findViewById<LinearLayout>(R.id.baseLayout)
        disableAutoKeyboardPopup(baseLayout)

        // Labels
        val ratingLabel = requireView().findViewById<TextView>(R.id.userScoreLabel)
        // Appends a colon to the localized text. With no context, the label reads just ":".
        ratingLabel.text = "${context?.getString(R.string.userScore) ?: ""}:"
        val conditionLabel = requireView().findViewById<TextView>(R.id.conditionLabel)
        conditionLabel.text = context?.getString(R.string.condition)
    }

    // Configuration
    fun configureWithViewModel(viewModel: GameDetailsFragmentViewModel) {
        this.viewModel = viewModel

        // Release date
        val releaseDateVal = requireView().findViewById<TextView>(R.id.releaseDateLabel)
        // With no release date, the label is removed from the layout rather than shown empty.
        releaseDateVal.visibility = if (viewModel.releaseDateText == null) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.releaseDateLabel).text = viewModel.releaseDateText

        // Ratings
        requireView().findViewById<ScaleRatingBar>(R.id.conditionRatingBar).numStars = 5
        requireView().findViewById<ScaleRatingBar>(R.id.conditionRatingBar).rating = viewModel.condition.toFloat()
        requireView().findViewById<ScaleRatingBar>(R.id.userScoreRatingBar).numStars = 5
        requireView().findViewById<ScaleRatingBar>(R.id.userScoreRatingBar).rating = viewModel.userScore.toFloat()

        // PID
        requireView().findViewById<TextView>(R.id.cartInfoLabel).text = viewModel.cartInfoText
        requireView().findViewById<EditText>(R.id.cartInfoEditText).hint = viewModel.cartInfoHint
        requireView().findViewById<EditText>(R.id.cartInfoEditText).setText(viewModel.cartText)

        // Copies
        requireView().findViewById<EditText>(R.id.copiesEditText).setText(viewModel.copiesText)

        // Note
        requireView().findViewById<EditText>(R.id.noteEditText).setText(viewModel.noteText)

        // PID
        requireView().findViewById<CardView>(R.id.cartInfoBadge).visibility = if (viewModel.cartInfoBadgeVisible) View.VISIBLE else View.GONE

        // Wiki description
        updateWiki()
    }

    // PID
    private fun showPidInfo() {
        // Mirrors the badge visibility set in configureWithViewModel, so a click on the label
        // alone opens nothing while the badge is gone.
        if (!viewModel.cartInfoBadgeVisible)
            return
        PGDialog.ok(requireContext(), "", viewModel.pidInfoText()).show()
    }

    // Wiki
    private fun updateWiki() {
        // With wiki info off, the whole container is hidden and no summary is requested.
        if (!viewModel.showWikiInfo) {
            requireView().findViewById<LinearLayout>(R.id.wikiContainer).visibility = View.GONE
            return
        }
        // Loading state: the spinner is visible and the description hidden until one of the two
        // callbacks runs.
        requireView().findViewById<LinearLayout>(R.id.wikiContainer).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.wikiDescriptionLabel).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.wikiLoadingSpinner).visibility = View.VISIBLE

        viewModel.retrieveWikiSummary({
            // The callback can arrive after the fragment's view is gone. These null checks return
            // early then, instead of letting requireView throw.
            if (view?.findViewById<TextView>(R.id.wikiDescriptionLabel) == null || view?.findViewById<ProgressBar>(R.id.wikiLoadingSpinner) == null)
                return@retrieveWikiSummary
            // Success path: the received summary replaces the spinner.
            requireView().findViewById<TextView>(R.id.wikiDescriptionLabel).text = it
            requireView().findViewById<TextView>(R.id.wikiDescriptionLabel).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.wikiLoadingSpinner).visibility = View.GONE
        }) {
            // Failure path: both the text and the spinner are hidden, leaving the container
            // visible but empty.
            if (view?.findViewById<TextView>(R.id.wikiDescriptionLabel) == null || view?.findViewById<ProgressBar>(R.id.wikiLoadingSpinner) == null)
                return@retrieveWikiSummary
            requireView().findViewById<TextView>(R.id.wikiDescriptionLabel).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.wikiLoadingSpinner).visibility = View.GONE
        }
    }
}
