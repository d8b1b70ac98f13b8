/*
 * Edits or creates one budget transaction for a game. It reads the collector app, the game and an
 * optional existing transaction from intent extras, builds a
 * GameBudgetTrackerEditActivityViewModel from them and fills the form from its values. The
 * currency screen and the date dialog write back into the view model, and updateView then redraws
 * the two button labels. Save reads the fields and the bought toggle, hands them to the view model
 * and finishes with RESULT_OK. Remove does the same after a yes/no confirmation.
 */
package org.sydevio.retrogamecollector.ui.budgettracker

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import info.hoang8f.widget.FButton

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.BudgetTransaction
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Currency
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.ui.settings.SettingsCurrencyActivity
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.dayValue
import org.sydevio.retrogamecollector.util.disableAutoKeyboardPopup
import org.sydevio.retrogamecollector.util.monthValue
import org.sydevio.retrogamecollector.util.objectFor
import org.sydevio.retrogamecollector.util.yearValue

class GameBudgetTrackerEditActivity : FragmentActivity() {
    private lateinit var toggleManager: ToggleManager
    private lateinit var viewModel: GameBudgetTrackerEditActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.game_budgetracker_edit_activity)

        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        val game = intent.objectFor(intentInputGame) as? Game
        // Without both objects no view model can be built. Returning right after finish keeps the
        // rest of onCreate from touching the uninitialised lateinit viewModel.
        if (collectorApp == null || game == null) {
            finish()
            return
        }

        // The transaction extra is optional. If it is absent the screen creates a new entry; if it
        // is present the screen edits it, which also changes the title and shows the remove
        // button.
        val transaction = if (intent.hasExtra(intentInputTransaction)) {
            intent.objectFor(intentInputTransaction) as BudgetTransaction
        } else {
            null
        }

        viewModel = GameBudgetTrackerEditActivityViewModel(this, game, transaction, collectorApp)
        val navigationBarView = findViewById<PGNavigationBarView>(R.id.navigationBarView)
        navigationBarView.configure(viewModel.title, rightButton = PGNavigationBarView.ButtonAction(getString(R.string.save), {
            didTapSave()
        }))

        toggleManager = ToggleManager(listOf<ToggleButton>(
            findViewById(R.id.boughtToggle),
            findViewById(R.id.soldToggle),
        ))

        // Exactly one toggle starts checked, following the view model's sign rule, so a zero
        // amount counts as bought.
        findViewById<ToggleButton>(R.id.boughtToggle).isChecked = viewModel.isBought
        findViewById<ToggleButton>(R.id.soldToggle).isChecked = !viewModel.isBought
        findViewById<ImageView>(R.id.coverImageView).setImageDrawable(viewModel.coverImage)
        findViewById<TextView>(R.id.nameLabel).text = viewModel.coverName

        findViewById<EditText>(R.id.copiesInputField).setText(viewModel.copiesText())
        findViewById<EditText>(R.id.amountInputField).setText(viewModel.amountText())
        findViewById<EditText>(R.id.noteInputField).setText(viewModel.noteText())

        findViewById<FButton>(R.id.removeButton).apply {
            visibility = if (!viewModel.removeButtonVisible()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        // The chosen currency comes back through onActivityResult, not through this listener.
        findViewById<FButton>(R.id.currencyButton).setOnClickListener {
            ActivityCoordinator.openSettingsCurrency(this, false)
        }
        findViewById<FButton>(R.id.dateButton).setOnClickListener {
            // The picked date goes into the view model first, then updateView redraws the date
            // label from it.
            DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    viewModel.updateDate(year, month, dayOfMonth)
                    updateView()
                }, viewModel.date.yearValue(), viewModel.date.monthValue(),
                dayValue(viewModel.date)).show()
        }
        findViewById<FButton>(R.id.removeButton).setOnClickListener { didTapRemove() }

        disableAutoKeyboardPopup(findViewById<ConstraintLayout>(R.id.baseLayout))
        // Sets the currency and date labels for the first time; the same call runs again after
        // each change to either.
        updateView()
    }

    private fun updateView() {
        findViewById<FButton>(R.id.currencyButton).text = viewModel.currencyText()
        findViewById<FButton>(R.id.dateButton).text = viewModel.dateText()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled currency screen leaves the current currency unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == ActivityCoordinator.settingsCurrencyResultCode && data != null) {
            val currency = data.objectFor(SettingsCurrencyActivity.intentResultCurrency) as Currency
            viewModel.didUpdateCurrency(currency)
            updateView()
        }
    }

    private fun didTapSave() {
        // A blank copies field counts as 1. Text that is not a whole number, such as "2.5", makes
        // toIntOrNull return null, and the method returns without saving or closing.
        val copies = findViewById<EditText>(R.id.copiesInputField).text.toString().trim().let {
            if (it.isBlank()) {
                "1"
            } else {
                it
            }
        }.toIntOrNull() ?: return
        val note = findViewById<EditText>(R.id.noteInputField).text.toString()
        // Commas become dots, so "12,50" parses as 12.5, matching the locale-formatted text the
        // view model filled in. Anything unparsable saves as 0.0.
        val amount = findViewById<EditText>(R.id.amountInputField).text.toString().replace(",", ".")
            .toDoubleOrNull() ?: 0.0
        // The amount is passed unsigned; the view model applies the sign from the bought toggle.
        viewModel.saveTransaction(copies, amount, note, findViewById<ToggleButton>(R.id.boughtToggle).isChecked)

        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun didTapRemove() {
        // Removal, the result and finish run only on the confirming answer.
        PGDialog.yesno(this, getString(R.string.delete), getString(R.string.removeTransactionConfirmation)) {
            viewModel.removeTransaction()
            setResult(Activity.RESULT_OK)
            finish()
        }.show()
    }

    companion object {
        /**
         * Extra keys for the collector app, the game and the optional transaction in the starting
         * intent.
         */
        const val inputCollectorApp = "collectorApp"
        const val intentInputGame = "game"
        const val intentInputTransaction = "transaction"
    }
}
