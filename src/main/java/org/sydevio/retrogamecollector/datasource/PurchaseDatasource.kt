/*
 * Looks up store prices, starts purchases and rebuilds the stored list of unlocked apps, bundles
 * and subscriptions from PGBillingManager results. Price lookups check an in-memory per-SKU cache
 * before asking the billing manager. Restoring fetches in-app and subscription purchases in
 * parallel, joins them with a DispatchGroup, then maps product ids to app identifiers, bundle
 * identifiers or subscription SKUs and writes them through Preferences.setUnlockedApps. A
 * subscription that fails Preferences.subscriptionBaseCheck is checked online before it counts.
 * The companion sets the global unlock flag from a stored expiry value.
 */
package org.sydevio.retrogamecollector.datasource

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.GlobalSessionManager
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.BundleType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.services.NetworkCaller
import org.sydevio.retrogamecollector.services.PGSubscriptionValidationRequest
import org.sydevio.retrogamecollector.ui.overview.PGBillingManager
import org.sydevio.retrogamecollector.util.DispatchGroup
import org.sydevio.retrogamecollector.util.LogMaster
import org.sydevio.retrogamecollector.util.Utils

class PurchaseDatasource {

    // Cached prices by sku
    private val pricingMap = HashMap<String, String>()

    fun retrievePricingFor(collectorApp: CollectorApp, billingManager: PGBillingManager, onComplete: ((Boolean, String)->Unit)) {
        // An app without a SKU is reported as a failure with an empty price, and the billing
        // manager is never contacted.
        collectorApp.sku ?: run {
            onComplete(false, "")
            return
        }

        retrievePricingFor(collectorApp.sku, billingManager, false, onComplete)
    }

    fun retrievePricingForBundle(bundle: BundleType, billingManager: PGBillingManager, onComplete: ((Boolean, String)->Unit)) {

        retrievePricingFor(bundle.sku(), billingManager, false, onComplete)
    }

    fun retrievePricingForSubscription(subscriptionType: SubscriptionType, billingManager: PGBillingManager, onComplete: ((Boolean, String)->Unit)) {

        retrievePricingFor(subscriptionType.sku(), billingManager, true, onComplete)
    }

    /**
     * Shared by the three public price lookups. The subscription flag is passed to
     * fetchProductsAsync so it knows which product kind to query. The result callback runs exactly
     * once: with the cached price, the first fetched product's price, or false and an empty string
     * when nothing came back.
     */
    private fun retrievePricingFor(identifier: String, billingManager: PGBillingManager, subscription: Boolean, result: ((Boolean, String)->Unit)) {

        if ( pricingMap.containsKey(identifier) ) {
            result(true, pricingMap[identifier]!!)
            return
        }

        // The fetch is started on the main dispatcher, so the cache write and the result callback
        // follow from the main thread unless fetchProductsAsync switches threads.
        GlobalScope.launch(context = Dispatchers.Main) {
            billingManager.fetchProductsAsync(arrayListOf(identifier), subscription) {
                it.firstOrNull()?.let {
                    pricingMap[identifier] = it.price
                    result(true, it.price)
                } ?: result(false, "")
            }
        }
    }

    fun purchase(collectorApp: CollectorApp, billingManager: PGBillingManager, activity: Activity) {

        // Without a SKU there is nothing to buy, so the call silently does nothing.
        if ( collectorApp.sku == null ) {
            return
        }

        billingManager.purchase(activity, collectorApp.sku, PGBillingManager.ProductType.InApp)
    }

    fun purchaseBundle(bundle: BundleType, billingManager: PGBillingManager, activity: Activity) {

        billingManager.purchase(activity, bundle.sku(), PGBillingManager.ProductType.InApp)
    }

    fun purchaseSubscription(subscriptionType: SubscriptionType, billingManager: PGBillingManager, activity: Activity) {

        billingManager.purchase(activity, subscriptionType.sku(), PGBillingManager.ProductType.Subscription)
    }

    /**
     * Calls onCompletion with true only when both purchase queries succeed and, after processing,
     * at least one unlock is stored. Any query error reports false and leaves the stored unlocks
     * untouched.
     */
    fun restorePurchases(billingManager: PGBillingManager, onCompletion: ((Boolean) -> Unit)) {
        val purchaseResult: MutableList<PGBillingManager.PurchaseInfo> = mutableListOf()
        val subResult: MutableList<PGBillingManager.PurchaseInfo> = mutableListOf()
        var hadError = false
        val dispatchGroup = DispatchGroup()

        // Each enter is balanced by exactly one leave in either the error or success callback, so
        // notify fires only after both queries have answered.
        dispatchGroup.enter()
        billingManager.retrievePurchases(PGBillingManager.ProductType.InApp, {
            hadError = true
            dispatchGroup.leave()
        }, {
            LogMaster.log(LogMaster.LogType.Purchases, it.filter { it.isPurchased }.flatMap { it.productIds }.joinToString("\n"))
            purchaseResult.addAll(it)
            dispatchGroup.leave()
        })

        dispatchGroup.enter()
        billingManager.retrievePurchases(PGBillingManager.ProductType.Subscription, {
            hadError = true
            dispatchGroup.leave()
        }, {
            LogMaster.log(LogMaster.LogType.Purchases, it.filter { it.isPurchased }.flatMap { it.productIds }.joinToString("\n"))
            subResult.addAll(it)
            dispatchGroup.leave()
        })

        dispatchGroup.notify {
            if ( hadError ) {
                onCompletion.invoke(false)
            } else {
                handlePurchaseResult(purchaseResult, subResult) {
                    if ( Preferences.unlockedApps().isNotEmpty() && hadError == false) {
                        onCompletion.invoke(true)
                    } else {
                        onCompletion.invoke(false)
                    }
                }
            }
        }
    }

    /**
     * Builds the unlock list from scratch rather than adding to Preferences, so anything not found
     * in these results is dropped. For example, one purchased bundle plus a purchased monthly
     * subscription that needs no online check stores the bundle identifier and the monthly SKU.
     */
    private fun handlePurchaseResult( inAppPurchases: List<PGBillingManager.PurchaseInfo>, subscriptions: List<PGBillingManager.PurchaseInfo>, onComplete: () -> Unit ) {
        val newUnlocks: MutableList<String> = mutableListOf()
        // Process any found app or bundle purchases
        inAppPurchases.filter { it.isPurchased }.forEach { inApp ->
            appIdentifierFor(inApp.productIds)?.let { newUnlocks.add(it) }
            // A product can match both an app and a bundle, and each match is added separately.
            bundleIdentifierFor(inApp.productIds)?.let { newUnlocks.add(it) }
        }

        // Process any found subscription purchases
        val dispatchGroup = DispatchGroup()
        subscriptions.forEach { sub ->
            SubscriptionType.values().forEach { subType ->
                subType.sku().let { sku ->
                    if (sub.productIds.contains(sku) && sub.isPurchased) {
                        newUnlocks.add(sku)

                        // Only run the online verification if the base check does not pass
                        if (!Preferences.subscriptionBaseCheck()) {
                            // While a check is pending, notify waits, so Preferences is written
                            // only after every online answer has arrived or none were needed.
                            dispatchGroup.enter()
                            onlineSubscriptionValidation(sub) { validSub ->
                                if (!validSub) {
                                    // Subscription is no longer valid, removing it
                                    newUnlocks.remove(sku)
                                }

                                dispatchGroup.leave()
                            }
                        }
                    }
                }
            }
        }

        dispatchGroup.notify {
            Preferences.setUnlockedApps( newUnlocks )
            onComplete.invoke()
        }
    }

    // This method only updates the unlocked apps list for the PurchaseInfo passed in.
    private fun deprecatedHandlePurchaseResult(purchase: PGBillingManager.PurchaseInfo, validateSubscription: Boolean = false, onComplete: () -> Unit) {
        // Starts from the currently stored unlocks and adds or removes only the ids this single
        // purchase maps to. An unpurchased app or bundle removes its entry.
        val newUnlocks: MutableList<String> = mutableListOf()

        // Process any found app or bundle purchases
        newUnlocks.addAll(Preferences.unlockedApps())
        appIdentifierFor(purchase.productIds)?.let { appId->
            if ( purchase.isPurchased ) {
                newUnlocks.add(appId)
            } else {
                newUnlocks.remove(appId)
            }
        }
        bundleIdentifierFor(purchase.productIds)?.let { bundleId->
            if ( purchase.isPurchased ) {
                newUnlocks.add(bundleId)
            } else {
                newUnlocks.remove(bundleId)
            }
        }

        // Process any found subscription purchases
        val dispatchGroup = DispatchGroup()
        // Every subscription SKU that this purchase does not hold as purchased is removed. For
        // example, a monthly purchase clears any stored yearly SKU.
        SubscriptionType.values().forEach { subType->
            val subId = subType.sku()
            if ( purchase.productIds.contains(subId) && purchase.isPurchased ) {
                val newPurchase = purchase
                if ( validateSubscription && Preferences.subscriptionBaseCheck() == false ) {
                    dispatchGroup.enter()
                    onlineSubscriptionValidation( newPurchase ) { validSub ->

                        if (validSub) {
                            newUnlocks.add(subId)
                        } else {
                            newUnlocks.remove(subId)
                        }

                        dispatchGroup.leave()
                    }
                } else {
                    newUnlocks.add(subId)
                }

            } else {
                newUnlocks.remove(subId)
            }
        }

        dispatchGroup.notify {
            Preferences.setUnlockedApps( newUnlocks )
            onComplete.invoke()
        }
    }

    // This method only updates the unlocked apps list for the PurchaseInfo passed in.
    fun quickHandlePurchaseResult(purchase: PGBillingManager.PurchaseInfo, onComplete: () -> Unit) {
        // Unpurchased results return at once, and onComplete is not called in that case.
        if ( purchase.isPurchased == false ) {
            return
        }
        val newUnlocks: MutableList<String> = mutableListOf()
        val dg = DispatchGroup()

        // Process any found app or bundle purchases
        newUnlocks.addAll(Preferences.unlockedApps())
        appIdentifierFor(purchase.productIds)?.let { newUnlocks.add(it) }
        bundleIdentifierFor(purchase.productIds)?.let { newUnlocks.add(it) }

        // Process any found subscription purchases
        subscriptionIdentifierFor(purchase.productIds)?.let {
            newUnlocks.add(it)

            // If the online check fails, the SKU is removed and Preferences is written again,
            // replacing the optimistic save made below.
            if (!Preferences.subscriptionBaseCheck()) {
                dg.enter()
                onlineSubscriptionValidation( purchase ) { validSub ->

                    if (!validSub) {
                        newUnlocks.remove(it)
                        Preferences.setUnlockedApps(newUnlocks)
                    }
                    dg.leave()
                }
            }
        }
        // Saved before any online check finishes, so a new subscription unlocks content right
        // away.
        Preferences.setUnlockedApps(newUnlocks)
        dg.notify {  onComplete() }
    }

    private fun onlineSubscriptionValidation( purchace: PGBillingManager.PurchaseInfo, onValidated: (Boolean) -> Unit) {
        // Only the first product id is sent. An empty productIds list would make first() throw.
        val sku: String = purchace.productIds.first()
        NetworkCaller.call(
            PGSubscriptionValidationRequest( sku, purchace.purchaseToken ),
            GlobalSessionManager.httpClient,
            {
                // A successful answer is posted to the main looper before reaching callers, which
                // then change the unlock list and leave their DispatchGroup.
                Handler(Looper.getMainLooper()).post {
                    onValidated(it)
                }
            },
            onError = {
                // On error, assume the subscription is still valid
                onValidated(true)
            }
        )
    }

    /**
     * Uses the first CollectorAppType whose SKU appears among the product ids and returns that
     * app's identifier, or null when none match.
     */
    private fun appIdentifierFor(productIds: List<String>): String? {
        // Use the sku list to find the target app
        val skuApp = CollectorAppType.values().firstOrNull { productIds.contains(it.sku()) }
        skuApp ?: return null
        val app = CollectorApp.from(skuApp)

        return app.identifier
    }

    private fun bundleIdentifierFor(productIds: List<String>): String? {
        // Find the target bundle
        val bundle = BundleType.values().firstOrNull { productIds.contains(it.sku()) }
        if ( bundle == null ) {
            return null
        }

        return bundle.identifier()
    }

    /**
     * Returns the matched subscription's SKU, not an identifier, because subscriptions are stored
     * in the unlock list under their SKU.
     */
    private fun subscriptionIdentifierFor(productIds: List<String>): String? {
        // Find the target sub
        val subscription = SubscriptionType.values().firstOrNull { productIds.contains(it.sku()) }
        if ( subscription == null ) {
            return null
        }

        return subscription.sku()
    }

    // Monthly and yearly subs are the two subs offered
    enum class SubscriptionType() {
        monthly, yearly;

        fun sku(): String {
            return when ( this ) {
                monthly -> "org.sydevio.retrogamecollector.subscriptionmonthly"
                yearly -> "org.sydevio.retrogamecollector.subscriptionyearly"
            }
        }

        /**
         * Both periods unlock the same Full bundle.
         */
        fun linkedBundle(): BundleType {
            return when ( this ) {
                monthly -> BundleType.Full
                yearly -> BundleType.Full
            }
        }

        fun periodText(context: Context): String {
            return when ( this ) {
                monthly -> context.getString(R.string.month)
                yearly -> context.getString(R.string.year)
            }
        }
    }

    companion object {
        const val devAppPurchaseId = "YOUR_PLAY_LICENSE_KEY"

        /**
         * Sets the global unlock flag on when the value from Preferences.expireSub, once passed
         * through BabelVault.debabel and parsed as an integer, is not lower than
         * Utils.timestampIntYYYYMMDD. A missing value or one that is not an integer sets it off.
         */
        fun updateGlobalUnlock() {
            Preferences.expireSub()?.let { expDate ->
                BabelVault.debabel(expDate)?.toIntOrNull()?.let { expVal ->
                    val curVal = Utils.timestampIntYYYYMMDD()
                    // The comparison includes the expiry value itself, so the unlock stays active
                    // while the current value equals it.
                    if ( curVal <= expVal ) {
                        Preferences.setGlobalUnlockActive(true)
                    }  else {
                        Preferences.setGlobalUnlockActive(false)
                    }
                } ?: run {
                    Preferences.setGlobalUnlockActive(false)
                }
            } ?: run {
                Preferences.setGlobalUnlockActive(false)
            }
        }
    }
}
