/*
 * Shows a game's pricing table and passes the user's actions on to other code. Values come from a
 * GamePricingFragmentViewModel handed over through configureWith, and that must happen only after
 * onCreateView has returned a view, because updateView reads every label through requireView. eBay
 * taps read viewModel.searchName and open a search through ActivityCoordinator. Edit and currency
 * taps go to the optional delegate. Each price cell is shown or hidden by its own CellData in
 * updateTextField, and each header row by a separate flag.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.joanzapata.iconify.widget.IconButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.ui.components.ExternalPartyHelper
import org.sydevio.retrogamecollector.viewmodel.GamePricingFragmentViewModel

class GamePricingFragment : Fragment() {
    /**
     * Nullable, so edit and currency taps do nothing until an owner sets it.
     */
    var delegate: GamePricingDelegate? = null
    /**
     * Reading this before configureWith has run throws UninitializedPropertyAccessException, and
     * an eBay tap that early does so too.
     */
    lateinit var viewModel: GamePricingFragmentViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.game_pricing_fragment, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The second argument is false here and true only in the SoldListings branch below.
        requireView().findViewById<ImageButton>(R.id.ebayButton).setOnClickListener {
            ActivityCoordinator.openEBay(viewModel.searchName, false, context!!)
        }
        // Long press offers a custom search: extra search term or sold listings
        requireView().findViewById<ImageButton>(R.id.ebayButton).setOnLongClickListener {
            viewModel.customSearchDialog {
                // Action types other than the two handled here open nothing.
                when (it.actionType) {
                    ExternalPartyHelper.ActionType.SuffixAdded -> {
                        // The extra term is added after one space, so a search name "Zelda" with
                        // the term "PAL" searches for "Zelda PAL".
                        ActivityCoordinator.openEBay("${viewModel.searchName} ${it.searchTerm}", false, context!!)
                    }
                    ExternalPartyHelper.ActionType.SoldListings -> {
                        ActivityCoordinator.openEBay(viewModel.searchName, true, context!!)
                    }
                    else -> {
                    }
                }
            }.show()
            // Returning true consumes the long press, so the plain click listener does not also
            // run.
            true
        }

        requireView().findViewById<IconButton>(R.id.editMyListingButton).setOnClickListener {
            delegate?.didRequestEditUserValue()
        }

        requireView().findViewById<Button>(R.id.currencyButton).setOnClickListener {
            delegate?.didRequestSetCurrency()
        }
    }

    // MARK: - Data Binding

    fun configureWith(viewModel: GamePricingFragmentViewModel) {
        // The model is stored before updateView runs, because updateView and the later button
        // listeners read this field.
        this.viewModel = viewModel
        updateView()
    }

    private fun updateView() {
        // The cart header is set straight from text, not through CellData, so it is never hidden.
        requireView().findViewById<TextView>(R.id.headerCartLabel).text = viewModel.cartText
        updateTextField(requireView().findViewById<TextView>(R.id.cellMainRarityLabel), viewModel.mainRarityText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMainCartLabel), viewModel.mainCartText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMainCartManualLabel), viewModel.mainCartManualText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMainCompleteLabel), viewModel.mainCompleteText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMainSealedLabel), viewModel.mainSealedText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMyRarityLabel), viewModel.myRarityText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMyCartLabel), viewModel.myCartText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMyCartManualLabel), viewModel.myCartManualText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMyCompleteLabel), viewModel.myCompleteText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellMySealedLabel), viewModel.mySealedText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellOtherRarityLabel), viewModel.otherRarityText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellOtherCartLabel), viewModel.otherCartText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellOtherCartManualLabel), viewModel.otherCartManualText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellOtherCompleteLabel), viewModel.otherCompleteText)
        updateTextField(requireView().findViewById<TextView>(R.id.cellOtherSealedLabel), viewModel.otherSealedText)
        // Header rows use GONE so that hidden rows take no space, and each cell in a row is still
        // hidden or shown by its own CellData.
        requireView().findViewById<TextView>(R.id.headerRarityLabel).visibility = if (viewModel.showRarityRow) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.headerCartManualLabel).visibility = if (viewModel.showManualRow) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.headerCompleteLabel).visibility = if (viewModel.showBoxedRow) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.headerSealedLabel).visibility = if (viewModel.showSealedRow) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.currencyButton).text = viewModel.currencyText
    }

    /**
     * A visible cell gets its text and typeface again on every update, and a non-strong cell goes
     * back to the default typeface so a reused view does not stay bold. A hidden cell keeps its
     * old text but is GONE.
     */
    private fun updateTextField(textfield: TextView, cellData: GamePricingFragmentViewModel.CellData) {
        if (cellData.visible) {
            textfield.visibility = View.VISIBLE
            textfield.text = cellData.text
            textfield.typeface = if (cellData.isStrong) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        } else {
            textfield.visibility = View.GONE
        }
    }
}
