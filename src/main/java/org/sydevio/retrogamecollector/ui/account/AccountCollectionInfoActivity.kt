/*
 * Shows a collection's URL with browse and copy buttons and lets the user pick its privacy level.
 * The privacy radio group is hidden behind a spinner until the view model's loadData callback
 * reports the current level, which then checks the matching button. Each radio tap hides the group
 * again and asks the view model to update the level, showing the group once its completion
 * callback runs.
 */
package org.sydevio.retrogamecollector.ui.account

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import info.hoang8f.widget.FButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.sync.PrivacyLevel
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

class AccountCollectionInfoActivity : PGBaseActivity() {
	companion object {
		const val inputCollectorApp = "collectorApp"
	}

	private lateinit var viewModel: AccountCollectionInfoActivityViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// If the extra is not a CollectorApp, the safe cast passes null to the view model.
		val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
		setContentView(R.layout.activity_account_collectioninfo)

		viewModel = AccountCollectionInfoActivityViewModel(this, collectorApp)

		val navigationBarView = findViewById<PGNavigationBarView>(R.id.navigationBar)

		navigationBarView.configure(
			viewModel.title, description = viewModel.description, icon = viewModel.icon
		)

		val browseButton = findViewById<FButton>(R.id.browseButton)
		browseButton.setOnClickListener {
			viewModel.didTapBrowse()
		}

		val copyButton = findViewById<FButton>(R.id.copyButton)
		copyButton.setOnClickListener {
			viewModel.didTapCopy().show()
		}

		val collectionUrlTextField = findViewById<TextView>(R.id.collectionUrlTextField)
		collectionUrlTextField.text = viewModel.collectionUrl

		// Hide the choices and show the spinner until the current level is loaded.
		toggleRadioGroupVisibility(false)

		viewModel.loadData { privacyLevel: PrivacyLevel ->
			toggleRadioGroupVisibility(true)

			// Cleared first so only the button for the loaded level ends up checked.
			findViewById<RadioGroup>(R.id.privacyRadioGroup).clearCheck()
			when (privacyLevel) {
				PrivacyLevel.Public -> findViewById<RadioGroup>(R.id.privacyRadioGroup).check(R.id.radioLevel1Button)
				PrivacyLevel.Limited -> findViewById<RadioGroup>(R.id.privacyRadioGroup).check(R.id.radioLevel2Button)

				PrivacyLevel.Hidden -> findViewById<RadioGroup>(R.id.privacyRadioGroup).check(R.id.radioLevel3Button)
			}
		}

		val radioLevel1Button = findViewById<RadioButton>(R.id.radioLevel1Button)
		radioLevel1Button.setOnClickListener {
			didChangePrivacyLevelTo(PrivacyLevel.Public)
		}

		val radioLevel2Button = findViewById<RadioButton>(R.id.radioLevel2Button)
		radioLevel2Button.setOnClickListener {
			didChangePrivacyLevelTo(PrivacyLevel.Limited)
		}

		val radioLevel3Button = findViewById<RadioButton>(R.id.radioLevel3Button)
		radioLevel3Button.setOnClickListener {
			didChangePrivacyLevelTo(PrivacyLevel.Hidden)
		}
	}

	/**
	 * Radio group and spinner are always shown opposite each other.
	 */
	private fun toggleRadioGroupVisibility(isOn: Boolean) {
		findViewById<RadioGroup>(R.id.privacyRadioGroup).visibility = if (isOn) View.VISIBLE else View.GONE
		findViewById<ProgressBar>(R.id.privacySpinner).visibility = if (isOn) View.GONE else View.VISIBLE
	}

	/**
	 * The group stays hidden while the update runs, so no further level can be chosen until the
	 * callback shows it again.
	 */
	private fun didChangePrivacyLevelTo(privacyLevel: PrivacyLevel) {
		toggleRadioGroupVisibility(false)
		viewModel.updatePrivacyLevel(privacyLevel) {
			toggleRadioGroupVisibility(true)
		}
	}
}
