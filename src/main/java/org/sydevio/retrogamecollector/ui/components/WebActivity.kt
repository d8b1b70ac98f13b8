/*
 * Shows a web page inside the app, set up entirely from intent extras whose keys sit in the
 * companion object. onCreate reads the URL, the title and two visibility flags, and closes the
 * screen if any of them is absent. It then wires the buttons, a WebViewClient and the WebView
 * settings before loading the URL. Links using the pgretrogamecollector scheme are turned into
 * Android intents instead of being loaded. The system back action walks the WebView history before
 * leaving.
 */
package org.sydevio.retrogamecollector.ui.components

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.joanzapata.iconify.widget.IconButton
import java.net.URISyntaxException
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.util.objectFor

class WebActivity : FragmentActivity() {
    /**
     * The default back behaviour, which closes the activity, runs only once the WebView has no
     * earlier page to return to.
     */
    override fun onBackPressed() {
        if (!findViewById<WebView>(R.id.webView).canGoBack()) {
            super.onBackPressed()
        } else {
            findViewById<WebView>(R.id.webView).goBack()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webcontent_browser)

        // Each extra is narrowed with a safe cast, so a missing extra or one of the wrong type
        // becomes null.
        val baseUrl = (intent.objectFor(intentInputUrl) as? String)
        val showBrowseButton = (intent.objectFor(intentShowBrowseButton) as? Boolean)
        val showNavigationButtons = (intent.objectFor(intentShowNavigationButtons) as? Boolean)
        val title = (intent.objectFor(intentTitle) as? String)
        // All four extras are required, and the activity finishes before any view is configured if
        // one is null.
        if (baseUrl == null || showBrowseButton == null || title == null || showNavigationButtons == null) {
            finish()
            return
        } else {
            findViewById<IconButton>(R.id.backButton).visibility =
                if (showNavigationButtons) View.VISIBLE else View.GONE
            findViewById<IconButton>(R.id.forwardButton).visibility =
                if (showNavigationButtons) View.VISIBLE else View.GONE

            findViewById<IconButton>(R.id.backButton).setOnClickListener {
                if (findViewById<WebView>(R.id.webView).canGoBack()) {
                    findViewById<WebView>(R.id.webView).goBack()
                } else {
                    finish()
                }
            }
            findViewById<IconButton>(R.id.forwardButton).setOnClickListener { findViewById<WebView>(R.id.webView).goForward() }

            findViewById<PGNavigationBarView>(R.id.navigationBar).also { it.configure(title) }
            findViewById<LinearLayout>(R.id.bottomBar).visibility =
                if (showBrowseButton) View.VISIBLE else View.GONE

            findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    try {
                        val context = view?.context
                        if (url?.startsWith("pgretrogamecollector://") == true) {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            if (intent != null) {
                                // The BROWSABLE category is forced and the component and selector
                                // are cleared. The intent can then reach only activities that
                                // accept browsable links through an intent filter, not a named
                                // class.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                view?.stopLoading()
                                val packageManager = context?.packageManager
                                // MATCH_DEFAULT_ONLY limits resolution to activities declaring
                                // CATEGORY_DEFAULT, the ones startActivity would choose for an
                                // implicit intent.
                                val info = packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                                if (info != null) {
                                    context?.startActivity(intent)
                                } else {
                                    // When nothing handles the link, a browser_fallback_url extra
                                    // is loaded if the link carried one; otherwise the tap does
                                    // nothing. Either way true is returned, so the custom-scheme
                                    // URL is never loaded.
                                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                    if (fallbackUrl != null) {
                                        view?.loadUrl(fallbackUrl)
                                    }
                                }
                                return true
                            }
                        }
                    } catch (e: URISyntaxException) {
                    }
                    return false
                }
            }
            findViewById<WebView>(R.id.webView).settings.userAgentString = "Retro Game Collector app"
            // Overview mode with a wide view port lays a page out at its declared width and zooms
            // out to fit. Built-in zoom lets the user pinch back in.
            findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
            findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
            findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true
            findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
            findViewById<WebView>(R.id.webView).loadUrl(baseUrl)

            // Passes the page currently shown, not baseUrl, and ignores the click while the
            // WebView has no URL yet.
            findViewById<IconButton>(R.id.browseButton).setOnClickListener {
                findViewById<WebView>(R.id.webView).url?.let {
                    ActivityCoordinator.openUrl(this, it)
                }
            }

        }
    }

    companion object {
        const val intentInputUrl = "browseUrl"
        const val intentShowBrowseButton = "showBrowseButton"
        const val intentShowNavigationButtons = "showNavigationButtons"
        const val intentTitle = "title"
    }
}
