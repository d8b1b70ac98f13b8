/*
 * Shows the user's live banner and three buttons, each copying a different banner link format to
 * the clipboard and showing the dialog the view model returns. Header text and icon come from the
 * view model.
 */
package org.sydevio.retrogamecollector.ui.account

import android.os.Bundle
import android.widget.ImageView
import info.hoang8f.widget.FButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView

class AccountBannerActivity : PGBaseActivity() {
	private lateinit var viewModel: AccountBannerActivityViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_account_banner)

		// Built after setContentView because the callback, posted on the main looper once the
		// download succeeds, looks up the image view.
		viewModel =
			AccountBannerActivityViewModel(this) { bitmap ->
				val imageView = findViewById<ImageView>(R.id.bannerImageView)
				imageView.setImageBitmap(bitmap)
			}

		val navigationBarView = findViewById<PGNavigationBarView>(R.id.navigationBar)

		navigationBarView.configure(
			viewModel.headerTitle,
			description = viewModel.headerDescription,
			icon = viewModel.headerIcon
		)

		val directLinkButton = findViewById<FButton>(R.id.directLinkButton)
		directLinkButton.setOnClickListener {
			viewModel.didRequestDirectLink().show()
		}

		val htmlButton = findViewById<FButton>(R.id.htmlButton)
		htmlButton.setOnClickListener {
			viewModel.didRequestHtml().show()
		}

		val forumButton = findViewById<FButton>(R.id.forumButton)
		forumButton.setOnClickListener {
			viewModel.didRequestForum().show()
		}
	}
}
