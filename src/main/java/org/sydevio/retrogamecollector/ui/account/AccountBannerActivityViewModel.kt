/*
 * Builds the banner and account URLs from the registered user id, prepares the header text and
 * icon, and starts downloading the banner as soon as it is created. The download runs on its own
 * HandlerThread, and the result is posted back to the main looper, where the callback is called
 * only if a bitmap arrived. The three didRequest methods copy the bare URL, a BBCode snippet or an
 * HTML snippet to the clipboard and return the dialog for the caller to show.
 */
package org.sydevio.retrogamecollector.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.squareup.picasso.Picasso
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.util.PGClipboard
import org.sydevio.retrogamecollector.util.PGDialog

class AccountBannerActivityViewModel(val context: Context, onDidLoadBanner: (bitmap: Bitmap) -> Unit) {
	private val bannerUrl: String
	private val accountUrl: String

	val headerTitle: String
	val headerDescription: String
	val headerIcon: Drawable?
	private var backgroundHandlerThread: HandlerThread? = null

	companion object {
		const val baseUrl = "https://my.collection-host.example/banner/b1.php?u="
		const val baseAccountURL = "https://my.collection-host.example/?u="
	}

	init {
		// A missing user id becomes an empty suffix rather than the text null in the URL.
		bannerUrl = "$baseUrl${Preferences.syncRegisteredUserId() ?: ""}"
		accountUrl = "$baseAccountURL${Preferences.syncRegisteredUserId() ?: ""}"

		headerTitle = context.getString(R.string.liveBanner)
		headerDescription = context.getString(R.string.liveBannerInfoExtended)
		headerIcon = iconImage(FontAwesomeIcons.fa_flag_checkered)

		val thread = HandlerThread(toString())
		backgroundHandlerThread = thread
		thread.start()
		Handler(thread.looper).post {
			var bannerImage: Bitmap? = null
			try {
				// Picasso's get() loads synchronously, so it must run off the main thread; any
				// failure leaves bannerImage null and the callback is skipped.
				bannerImage = Picasso.get().load(bannerUrl).get()
			} catch (exception: Exception) {
				// This is fine
			}
			Handler(Looper.getMainLooper()).post {
				if (bannerImage != null) {
					onDidLoadBanner(bannerImage)
				}
				backgroundHandlerThread = null
			}
		}
	}

	private fun iconImage(faIcon: FontAwesomeIcons): Drawable {
		return IconDrawable(context, faIcon).colorRes(R.color.clouds).actionBarSize()
	}

	fun didRequestDirectLink(): PGDialog {
		val urlToShow = bannerUrl
		return PGClipboard.copyToClipboard(context, urlToShow)
	}

	fun didRequestForum(): PGDialog {
		val codeAsString = "[URL=$accountUrl][IMG]$bannerUrl[/IMG][/URL]"
		return PGClipboard.copyToClipboard(context, codeAsString)
	}

	fun didRequestHtml(): PGDialog {
		val codeAsString = "<a href=\"$accountUrl\"><img src=\"$bannerUrl\"></a>"
		return PGClipboard.copyToClipboard(context, codeAsString)
	}
}
