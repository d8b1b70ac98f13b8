/*
 * Backs a purchase screen: it builds the header and offer texts, fetches store prices for a
 * single-app unlock, the bundles and the subscriptions, starts purchase flows and turns billing
 * results into dialogs and analytics events. Prices come back through callbacks from the shared
 * purchase datasource, which write the price strings and visibility flags and then call
 * onShouldRefresh so the view can read the new state. retrievePricing is meant to run after
 * construction. Each purchase method records in requestedSinglePurchase what was bought, and
 * handlePurchaseResult later reads it to pick the analytics event.
 */
package org.sydevio.retrogamecollector.ui.overview

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import java.text.MessageFormat
import java.util.Locale
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.datasource.PurchaseDatasource
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.model.BundleType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppSettings
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.util.Analytics
import org.sydevio.retrogamecollector.util.ExtendableTimer
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.formatted

/**
 * The three callbacks are the only way it talks back: onShouldRefresh after any price or flag
 * change, onDidReceiveMessage for every dialog, and onShouldClose when a dialog's OK should
 * dismiss the screen.
 */
class PurchaseActivityViewModel(
    val collectorApp: CollectorApp?,
    val context: Context,
    val billingManager: PGBillingManager,
    val onShouldRefresh: () -> Unit,
    val onDidReceiveMessage: (PGDialog) -> Unit,
    val onShouldClose: () -> Unit) {

    /**
     * Without an app, the generic info string is the title.
     */
    val headerTitle = collectorApp?.settings?.prefs_SYSTEMNAME ?: context.getString(R.string.info)
    val headerDescription = context.getString(R.string.purchaseDisclaimer)
    val headerIcon = iconImage(FontAwesomeIcons.fa_shopping_cart)
    val headerRightButtonTitle = context.getString(R.string.restore)

    /**
     * The migration discount wins over the bundle discount. Without migration and with no bundle
     * bought there is no discount text, so showDiscount is false.
     */
    val discountText = when {
        Preferences.iosMigration() -> context.getString(R.string.migrationDiscountText)
        !PurchaseValidator.anyBundlePurchased() -> null
        else -> context.getString(R.string.bundleDiscountText)
    }
    val showDiscount = discountText != null

    /**
     * Mutable so didRequestNewQuote can swap it.
     */
    var quoteText = randomQuote()

    /**
     * Null when there is no app; otherwise the full-size icon for that app's identifier.
     */
    val singleImage = collectorApp?.let {
        GlobalSessionManager.appIconDatasource.requestIconFor(it.identifier, fullSize = true)
    }
    /**
     * All four must hold: an app exists, at least one app is already purchased, the app is not
     * DUMMY and its settings allow a single purchase. This also decides whether the spinner waits
     * for a single price.
     */
    private val canShowSinglePurchase = collectorApp != null &&
            CollectorAppDatasource.purchasedAppsCount() >= 1 &&
            collectorApp.appType != CollectorAppType.DUMMY &&
            !collectorApp.settings.noSinglePurchaseAvailable
    val singleText =
        formatted(
            context.getString(R.string.unlockSingleDescription),
            collectorApp?.settings?.prefs_SYSTEMNAME ?: ""
        )
    var singleButtonText =
        formatted(context.getString(R.string.unlockConsole), collectorApp?.settings?.prefs_SYSTEMNAME ?: "")

    val bundleText = formatted(
        context.getString(R.string.unlockBundleDescription),
        collectorApp?.settings?.prefs_SYSTEMNAME ?: ""
    )
    var bundleButtonText = context.getString(R.string.unlockAll)

    val subscriptionText = context.getString(R.string.subscriptionDescription)

    /**
     * Price strings stay null until their pricing callback fills them in.
     */
    var singlePriceText: String? = null

    var flavourBundlePriceText: String? = null
    var bundlePriceText: String? = null

    var subscriptionMonthlyButtonText: String? = null
    var subscriptionYearlyButtonText: String? = null

    /**
     * Each flag turns true only in the callback that delivers its price, so the view hides an
     * offer until its price is known.
     */
    var singlePurchaseVisible = false
    var flavourBundlePurchaseVisible = false
    var bundlePurchaseVisible = false
    var subscriptionPurchaseVisible = false
    var subscriptionMonthlyPurchaseVisible = false
    var subscriptionYearlyPurchaseVisible = false

    /**
     * True for a single-app purchase, false for any bundle or subscription, null before any
     * purchase starts here and again after a restore.
     */
    private var requestedSinglePurchase: Boolean? = null

    // Shows the error dialog if the bundle pricing has not arrived in time
    private val timeoutTimer = ExtendableTimer({
        // Once the full bundle price has arrived, the timer callback does nothing.
        if (bundlePurchaseVisible) return@ExtendableTimer
        onDidReceiveMessage(retrievalErrorDialog)
    }, 1000 * 10, true, true)

    /**
     * Shared by pricing failures, the timeout and the Other purchase result. Pressing OK always
     * closes the screen.
     */
    private val retrievalErrorDialog = PGDialog.ok(
        context,
        context.getString(R.string.oops),
        context.getString(R.string.communicationErrorPlayStore),
        action = { onShouldClose() }
    )

    /**
     * Without an app, only the Full bundle is offered.
     */
    private val bundles = collectorApp?.let {
        BundleType.bundlesFor(it.appType)
    } ?: listOf(BundleType.Full)

    private val flavouredBundle: BundleType? = null
    /**
     * Null when no bundle is marked full; then no bundle price is fetched, bundlePurchaseVisible
     * stays false and showSpinner keeps returning true.
     */
    private val fullBundle = bundles.firstOrNull { it.isFullBundle }
    /**
     * Every subscription type is priced, in declaration order.
     */
    private val subscriptionTypes = PurchaseDatasource.SubscriptionType.values().toList()

    init {
        // Logged once for each view model created.
        Analytics.Event.PurchaseScreen.log()
    }

    /**
     * True while any needed price is missing. Example: if canShowSinglePurchase is false, the
     * bundle price has arrived and there is no flavoured bundle, it returns false even though
     * singlePurchaseVisible is still false.
     */
    fun showSpinner(): Boolean {
        return if (canShowSinglePurchase) {
            !singlePurchaseVisible || !bundlePurchaseVisible || !flavourBundleLoadedOrMissing()
        } else {
            !bundlePurchaseVisible || !flavourBundleLoadedOrMissing()
        }
    }

    /**
     * A missing flavoured bundle counts as loaded, so the spinner does not wait for a price that
     * is never requested.
     */
    private fun flavourBundleLoadedOrMissing(): Boolean {
        return flavourBundlePurchaseVisible || flavouredBundle == null
    }

    /**
     * The pattern gets {0} the bundle identifier in lowercase, {1} the system name and {2} the
     * comma-joined names of the apps the bundle includes.
     */
    fun flavourBundleText(): String {
        return MessageFormat.format(context.getString(R.string.unlockFlavouredBundleDescription),
            flavouredBundle?.identifier()?.toLowerCase(Locale.getDefault()) ?: "",
            collectorApp?.settings?.prefs_SYSTEMNAME ?: "",
            appsInFlavouredBundleText()
        )
    }

    /**
     * Each included app type is turned into its system name through its settings.
     */
    private fun appsInFlavouredBundleText() : String {
        return flavouredBundle?.includedAppTypes()
            ?.joinToString(", ") { CollectorAppSettings.from(it).prefs_SYSTEMNAME } ?: ""
    }

    fun flavourBundleButtonText(): String {
        return MessageFormat.format(context.getString(R.string.unlockBundle),
            flavouredBundle?.identifier()?.toLowerCase(Locale.getDefault()) ?: "")
    }

    /**
     * Both skip paths report success, so retrievePricing still goes on to request the bundle and
     * subscription prices.
     */
    private fun retrieveSinglePricingIfNeeded(onComplete: (Boolean, String) -> Unit) {
        if (!canShowSinglePurchase) {
            // This is a fairly inconsequential fail - as we can still show bundles
            onComplete(true, "")
            return
        }

        collectorApp?.let {
            // The datasource's success flag and price string go straight to the caller's callback.
            GlobalSessionManager.purchaseDatasource.retrievePricingFor(collectorApp, billingManager = billingManager, onComplete = onComplete )
        } ?: run {
            // This is a fairly inconsequential fail - as we can still show bundles
            onComplete(true, "")
        }
    }

    /**
     * The single price is always resolved first. Bundle and subscription requests start only after
     * it succeeds, each with its own callback that refreshes the view when it lands.
     */
    fun retrievePricing() {
        retrieveSinglePricingIfNeeded { success, singlePrice ->
            if (success) {
                // The timeout stops here, once the single step succeeds, before any bundle request
                // is made.
                timeoutTimer.stop()
                singlePriceText = singlePrice
                // Uses canShowSinglePurchase rather than true, so the empty-price success from a
                // skipped single step never shows the single button.
                singlePurchaseVisible = canShowSinglePurchase
                onShouldRefresh()

                flavouredBundle?.let {
                    retrievePricingFor(it) { price ->
                        flavourBundlePriceText = price
                        flavourBundlePurchaseVisible = true
                        onShouldRefresh()
                    }
                }

                fullBundle?.let {
                    retrievePricingFor(it) { price ->
                        bundlePriceText = price
                        bundlePurchaseVisible = true
                        onShouldRefresh()
                    }
                }

                // The button text pairs price and period, for example a price of "2.99" and a
                // period text of "month" give "2.99 / month".
                subscriptionTypes.forEach { subscriptionType ->
                    retrievePricingFor(subscriptionType) { price ->
                        val priceText = "$price / ${subscriptionType.periodText(context)}"
                        when (subscriptionType) {
                            PurchaseDatasource.SubscriptionType.monthly -> {
                                subscriptionMonthlyButtonText = priceText
                                subscriptionMonthlyPurchaseVisible = true
                            }

                            PurchaseDatasource.SubscriptionType.yearly -> {
                                subscriptionYearlyButtonText = priceText
                                subscriptionYearlyPurchaseVisible = true
                            }
                        }

                        // The subscription section shows as soon as either period has a price;
                        // each period's button has its own flag.
                        subscriptionPurchaseVisible = true
                        onShouldRefresh()
                    }
                }
            } else {
                // A single-pricing failure shows the closing error dialog, and no bundle or
                // subscription prices are requested.
                onDidReceiveMessage(retrievalErrorDialog)
            }
        }
    }

    /**
     * Failures never call onSuccess, so the matching flag stays false. Each failed request shows
     * its own error dialog.
     */
    private fun retrievePricingFor(bundle: BundleType, onSuccess: (String) -> Unit) {
        GlobalSessionManager.purchaseDatasource.retrievePricingForBundle(bundle, billingManager) { success, price ->
            if (success) {
                onSuccess(price)
            } else {
                onDidReceiveMessage(retrievalErrorDialog)
            }
        }
    }


    /**
     * Same contract as the bundle overload, but for one subscription period.
     */
    private fun retrievePricingFor(subscriptionType: PurchaseDatasource.SubscriptionType, onSuccess: (String) -> Unit) {
        GlobalSessionManager.purchaseDatasource.retrievePricingForSubscription(subscriptionType, billingManager) { success, price ->
            if (success) {
                onSuccess(price)
            } else {
                onDidReceiveMessage(retrievalErrorDialog)
            }
        }
    }

    /**
     * Maps each billing outcome to a dialog plus an analytics event. After a success, the OK
     * action logs according to requestedSinglePurchase: true logs a console purchase, false logs
     * the discounted-bundle event only when the discount is shown and fullBundle is FullDiscount
     * (otherwise the plain bundle event), and null logs nothing. The screen then closes.
     */
    fun handlePurchaseResult(purchaseResult: PGBillingManager.PurchaseResult, purchase: PGBillingManager.PurchaseInfo?) {
        when (purchaseResult) {
            PGBillingManager.PurchaseResult.Success -> {
                Analytics.Event.PurchaseSuccess.log()

                purchase?.let {
                    // The confirmation dialog appears only after the datasource reports that it
                    // has handled the purchase.
                    GlobalSessionManager.purchaseDatasource.quickHandlePurchaseResult(purchase) {
                        onDidReceiveMessage(PGDialog.ok(
                            context,
                            context.getString(R.string.purchased),
                            context.getString(R.string.purchaseConfirmation),
                            action = {
                                requestedSinglePurchase?.let { isSingle ->
                                    if (isSingle) {
                                        Analytics.Event.PurchaseConsole.log()
                                    } else {
                                        (if (showDiscount && fullBundle == BundleType.FullDiscount) Analytics.Event.PurchaseBundleDiscount
                                        else Analytics.Event.PurchaseBundle).log()
                                    }
                                }
                                onShouldClose()
                            }))
                    }
                } ?: run {
                    // A success without purchase info falls back to a restore, which shows its own
                    // dialog.
                    restorePurchases()
                }
            }
            PGBillingManager.PurchaseResult.AlreadyOwned -> {
                // The already-owned item is picked up by restoring, and the event is logged right
                // after the restore starts.
                restorePurchases()
                Analytics.Event.PurchaseRestored.log()
            }
            PGBillingManager.PurchaseResult.Cancel -> {
                // This dialog has no action, so the screen stays open and the user can try again.
                onDidReceiveMessage(PGDialog.ok(context, context.getString(R.string.cancelled),
                    context.getString(R.string.purchaseCancelled)))
                Analytics.Event.PurchaseCancel.log()
            }
            PGBillingManager.PurchaseResult.Other -> {
                onDidReceiveMessage(retrievalErrorDialog)
                Analytics.Event.PurchaseError.log()
            }
            else -> {
                // Ignore
            }

        }
    }

    /**
     * The flag is set before the flow starts because handlePurchaseResult reads it once the result
     * comes back. Without an app nothing happens.
     */
    fun purchaseSingle(activity: Activity) {
        collectorApp?.let {
            requestedSinglePurchase = true
            GlobalSessionManager.purchaseDatasource.purchase(collectorApp, billingManager, activity)
        }
    }

    /**
     * Logged as a bundle purchase, because the flag is false.
     */
    fun purchaseFlavouredBundle(activity: Activity) {
        flavouredBundle?.let {
            requestedSinglePurchase = false
            GlobalSessionManager.purchaseDatasource.purchaseBundle(it, billingManager, activity)
        }
    }

    /**
     * Subscriptions also set the flag to false, so a successful one is logged with the bundle
     * events.
     */
    fun purchaseSubscription(subscriptionType: PurchaseDatasource.SubscriptionType, activity: Activity) {
        requestedSinglePurchase = false
        GlobalSessionManager.purchaseDatasource.purchaseSubscription(subscriptionType, billingManager, activity)
    }

    /**
     * Does nothing when there is no full bundle.
     */
    fun purchaseFullBundle(activity: Activity) {
        fullBundle?.let {
            requestedSinglePurchase = false
            GlobalSessionManager.purchaseDatasource.purchaseBundle(it, billingManager, activity)
        }
    }

    fun restorePurchases() {
        // Cleared first so a later success dialog logs no purchase event. Both outcomes close the
        // screen when OK is pressed.
        requestedSinglePurchase = null
        GlobalSessionManager.purchaseDatasource.restorePurchases(billingManager) { success ->
            if (success) {
                onDidReceiveMessage(PGDialog.ok(context, context.getString(R.string.success),
                    context.getString(R.string.purchaseRestored),
                    action = { onShouldClose() }))
            } else {
                onDidReceiveMessage(PGDialog.ok(context, context.getString(R.string.cancelled),
                    context.getString(R.string.unableToRestore),
                    action = { onShouldClose() }))
            }
        }
    }

    /**
     * The view must refresh on its own afterwards, because onShouldRefresh is not called here.
     */
    fun didRequestNewQuote() {
        quoteText = randomQuote()
    }

    private fun randomQuote(): String {
        val quotes = listOf(
            "Very helpful program! It has made managing my collection a lot easier. I use this constantly.",
            "A very useful app to organize and to keep track of how many games are left to complete my collection.",
            "I love this app, really useful when I'm game hunting. Keeps track of what you own in terms of box cart and manual. Keeps track of what you have so you can cross reference when your out and about.",
            "Awesome application! Great tool for helping me track the games I already own, as well as my wish list.",
            "I've not located a better app than this for collectors, no matter the platform. It is a great feeling to add a new title and watch your percentage of the total collection go up! Awesome awesome awesome!",
            "Great app. Well worth the price. It's just so ruddy convenient to have all this information at my fingertips, and comes in handy when I'm trying to get a deal on old games.",
            "Just what I needed! This app is great! I use it before I make a purchase to see if I'm getting a good deal or am being over charged on an old game.",
            "Really Awesome! This app helps with collecting a TON!  many games you have, what games you want, how much the games are worth, AND MORE! A must need for collectors.",
            "Awesome stuff! Well worth the money if you're into collecting or selling your old games. Lets you know what's worth it, and have probably saved me money from dropping out of expensive eBay auctions when I should!",
            "Fantastic app! Essential to every retro collecter, I personally find it indispensable. Worth every penny, highly recommended."
        )

        // Each draw is independent, so a new quote can repeat the current one.
        val quote = quotes.random()

        return "\"$quote\""
    }

    /**
     * The cart icon is tinted with the clouds color and sized for the action bar.
     */
    private fun iconImage(faIcon: FontAwesomeIcons): Drawable {
        return IconDrawable(context, faIcon).colorRes(R.color.clouds).actionBarSize()
    }
}
