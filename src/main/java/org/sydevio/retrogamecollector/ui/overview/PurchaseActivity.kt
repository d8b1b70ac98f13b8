/*
 * Runs the in-app purchase screen, which offers a single item, a flavoured bundle, the full bundle
 * and monthly or yearly subscriptions. onCreate binds a PGBillingManager with this activity as its
 * delegate, then builds a PurchaseActivityViewModel from the intent's collector app and three
 * callbacks: redraw, show an object, and finish. Each button forwards to a view model purchase
 * call. Billing readiness triggers a price fetch, and purchase results go to the view model. The
 * view model then asks for a redraw through updateView. The binding made in onCreate is released
 * in onDestroy.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import info.hoang8f.widget.FButton

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.CollectorApplication
import org.sydevio.retrogamecollector.datasource.PurchaseDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

class PurchaseActivity : AppCompatActivity(), PGBillingManagerDelegate {
    companion object {
        /**
         * Intent extra key under which the CollectorApp for this screen is passed.
         */
        const val inputCollectorApp = "collectorApp"
    }

    private lateinit var viewModel: PurchaseActivityViewModel
    /**
     * Built with the application context during field initialisation, so it exists before onCreate
     * runs.
     */
    private val billingManager = PGBillingManager(CollectorApplication.appContext())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_purchase)

        // Binding happens before the view model exists, so onBillingReady guards against an
        // unassigned view model.
        this.billingManager.bind(this)

        // The safe cast passes null to the view model when the extra is missing or of another
        // type. The show callback does nothing once the activity is destroyed, which matters
        // because billing callbacks can arrive later.
        this.viewModel = PurchaseActivityViewModel(
            intent.objectFor(inputCollectorApp) as? CollectorApp,
            this,
            billingManager,
            { this.updateView() },
            { if (!isDestroyed) it.show() },
            { this.finish() })

        findViewById<PGNavigationBarView>(R.id.navigationBar).configure(
            viewModel.headerTitle,
            rightButton = PGNavigationBarView.ButtonAction(viewModel.headerRightButtonTitle, {
                // The header's right button restores earlier purchases instead of buying.
                viewModel.restorePurchases()
            }),
            description = viewModel.headerDescription,
            icon = viewModel.headerIcon)

        findViewById<FButton>(R.id.singleButton).setOnClickListener {
            viewModel.purchaseSingle(this)
        }

        findViewById<FButton>(R.id.allButton).setOnClickListener {
            viewModel.purchaseFullBundle(this)
        }

        findViewById<FButton>(R.id.flavouredButton).setOnClickListener {
            viewModel.purchaseFlavouredBundle(this)
        }

        findViewById<FButton>(R.id.subscriptionMonthlyButton).setOnClickListener {
            viewModel.purchaseSubscription(PurchaseDatasource.SubscriptionType.monthly, this)
        }

        findViewById<FButton>(R.id.subscriptionYearlyButton).setOnClickListener {
            viewModel.purchaseSubscription(PurchaseDatasource.SubscriptionType.yearly, this)
        }

        findViewById<FButton>(R.id.questionButton).setOnClickListener {
            ActivityCoordinator.openContact(this, null, null)
        }

        findViewById<TextView>(R.id.quoteLabel).text = viewModel.quoteText
        // updateView never sets the quote label, so this handler re-reads the text itself after
        // asking the view model for a new quote.
        findViewById<TextView>(R.id.quoteLabel).setOnClickListener {
            viewModel.didRequestNewQuote()
            findViewById<TextView>(R.id.quoteLabel).text = viewModel.quoteText
        }

        // First render, before any prices have been retrieved.
        updateView()
    }

    override fun onResume() {
        super.onResume()

        // If the view model was never assigned, the whole app is restarted rather than showing a
        // half-built screen.
        if (!this::viewModel.isInitialized) {
            ActivityCoordinator.appRestart(this)
        }
    }

    override fun onDestroy() {
        // Releases the billing binding made in onCreate before the activity is torn down.
        billingManager.unbind()
        super.onDestroy()
    }

    /**
     * Pulls every displayed value from the view model, so calling it again after any state change
     * is enough to refresh the screen.
     */
    private fun updateView() {
        findViewById<TextView>(R.id.singleLabel).text = viewModel.singleText
        findViewById<FButton>(R.id.singleButton).text = viewModel.singleButtonText
        findViewById<TextView>(R.id.singlePriceLabel).text = viewModel.singlePriceText
        findViewById<ImageView>(R.id.singleImageView).setImageDrawable(viewModel.singleImage)
        findViewById<LinearLayout>(R.id.singleContainer).visibility = if (viewModel.singlePurchaseVisible) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.flavouredLabel).text = viewModel.flavourBundleText()
        findViewById<FButton>(R.id.flavouredButton).text = viewModel.flavourBundleButtonText()
        findViewById<TextView>(R.id.flavouredPriceLabel).text = viewModel.flavourBundlePriceText
        findViewById<LinearLayout>(R.id.flavouredContainer).visibility = if (viewModel.flavourBundlePurchaseVisible) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.subscriptionLabel).text = viewModel.subscriptionText
        findViewById<FButton>(R.id.subscriptionMonthlyButton).text = viewModel.subscriptionMonthlyButtonText
        findViewById<FButton>(R.id.subscriptionYearlyButton).text = viewModel.subscriptionYearlyButtonText
        findViewById<LinearLayout>(R.id.subscriptionContainer).visibility = if (viewModel.subscriptionPurchaseVisible) View.VISIBLE else View.GONE
        // The outer subscriptions container copies the inner one's visibility, so both hide
        // together. The monthly and yearly buttons can still be hidden one by one below.
        findViewById<LinearLayout>(R.id.subscriptionsContainer).visibility = findViewById<LinearLayout>(R.id.subscriptionContainer).visibility
        findViewById<FButton>(R.id.subscriptionMonthlyButton).visibility = if (viewModel.subscriptionMonthlyPurchaseVisible) View.VISIBLE else View.GONE
        findViewById<FButton>(R.id.subscriptionYearlyButton).visibility = if (viewModel.subscriptionYearlyPurchaseVisible) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.allLabel).text = viewModel.bundleText
        findViewById<FButton>(R.id.allButton).text = viewModel.bundleButtonText
        findViewById<TextView>(R.id.allPriceLabel).text = viewModel.bundlePriceText
        findViewById<LinearLayout>(R.id.allContainer).visibility = if (viewModel.bundlePurchaseVisible) View.VISIBLE else View.GONE

        // The spinner and its label share the single showSpinner flag, so they always appear and
        // disappear together.
        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = if (viewModel.showSpinner()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.loadingLabel).visibility = if (viewModel.showSpinner()) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.iosMigrationLabel).visibility = if (!viewModel.showDiscount) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.iosMigrationLabel).text = viewModel.discountText
    }

    override fun onBillingReady() {
        // Reading the lateinit view model before it is assigned would throw, so this returns right
        // after requesting the restart.
        if (!this::viewModel.isInitialized) {
            ActivityCoordinator.appRestart(this)
            return
        }

        this.viewModel.retrievePricing()
    }

    /**
     * Only the result and the optional purchase reach the view model; responseCode is not used
     * here.
     */
    override fun onPurchaseFinished(purchaseResult: PGBillingManager.PurchaseResult, responseCode: Int, purchase: PGBillingManager.PurchaseInfo?) {
        this.viewModel.handlePurchaseResult(purchaseResult, purchase)
    }
}
