/*
 * Decides whether a CollectorApp is usable from unlock state stored in Preferences: one freebie
 * console identifier, a list of unlocked identifiers mixing app identifiers, bundle identifiers
 * and subscription SKUs, and a global unlock flag. accessible ORs the freebie, purchased, free and
 * global checks. isPurchased reuses purchasedAppsOutOf on a one-element list. The remaining
 * methods summarize bundle and subscription state for other callers.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.BundleType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType

class PurchaseValidator {

    companion object {

        /**
         * The freebie is claimable only while no console is stored, which makes setFreebie a
         * one-time action; later calls return early.
         */
        fun freebieAvailable() = Preferences.freebieConsole() == null

        fun isFreebie(collectorApp: CollectorApp) = (Preferences.freebieConsole() == collectorApp.identifier)

        fun isFree(collectorApp: CollectorApp) : Boolean {
            // DUMMY apps are free exactly when they have no sku; every other app defers to its
            // type.
            return if (collectorApp.appType == CollectorAppType.DUMMY) { collectorApp.sku == null }
            else collectorApp.appType.isFree()
        }

        fun setFreebie(collectorApp: CollectorApp) {
            if (!freebieAvailable()) return

            Preferences.setFreebieConsole(collectorApp.identifier)
        }

        fun isPurchased(collectorApp: CollectorApp): Boolean {
            val unlockedItems = Preferences.unlockedApps()
            val collectorApps = listOf(collectorApp)
            val unlockedCollectorApps = purchasedAppsOutOf(collectorApps, unlockedItems)
            return unlockedCollectorApps.contains(collectorApp)
        }

        fun accessible(collectorApp: CollectorApp): Boolean {
            return isFreebie(collectorApp) || isPurchased(collectorApp) || isFree(collectorApp) || Preferences.globalUnlockActive()
        }

        fun purchasedAppsOutOf(collectorApps: List<CollectorApp>, unlockedIdentifiers: List<String>): List<CollectorApp> {
            // Apps whose own identifier was unlocked directly.
            val mutableAppListBundles : MutableList<CollectorApp> = collectorApps.filter { unlockedIdentifiers.contains(it.identifier) }.toMutableList()

            // Add the bundles that have been bought individually
            val bundleTypes = BundleType.values().filter { unlockedIdentifiers.contains(it.identifier()) }

            for (bundleType in bundleTypes) {
                val matchingCollectorApps: MutableList<CollectorApp> = mutableListOf()

                for (collectorApp in collectorApps) {
                    // DUMMY apps match on their own bundleTypes list, with a FullDiscount purchase
                    // counted as Full; other apps match when the bundle's includedAppTypes
                    // contains their type. Example: with the Red identifier unlocked, a DUMMY app
                    // listing Red is included.
                    val include = if (collectorApp.appType == CollectorAppType.DUMMY)
                    { when (bundleType) {
                        BundleType.Red -> collectorApp.bundleTypes.contains(BundleType.Red)
                        BundleType.Blue -> collectorApp.bundleTypes.contains(BundleType.Blue)
                        BundleType.Full -> collectorApp.bundleTypes.contains(BundleType.Full)
                        BundleType.FullDiscount -> collectorApp.bundleTypes.contains(BundleType.Full)
                    }}
                    else { bundleType.includedAppTypes().contains(collectorApp.appType)}

                    if (include) {
                        matchingCollectorApps.add(collectorApp)
                    }
                }
                mutableAppListBundles.addAll(matchingCollectorApps)
            }

            // Add unlocked subscriptions
            val subscriptionTypes = PurchaseDatasource.SubscriptionType.values().filter { unlockedIdentifiers.contains(it.sku()) }

            for (subscriptionType in subscriptionTypes) {
                val matchingCollectorApps: MutableList<CollectorApp> = mutableListOf()

                for (collectorApp in collectorApps) {
                    // Any active subscription includes every DUMMY app, whatever its linked bundle
                    // covers.
                    val include = subscriptionType.linkedBundle().includedAppTypes().contains(collectorApp.appType) || (collectorApp.appType == CollectorAppType.DUMMY)

                    if (include) {
                        matchingCollectorApps.add(collectorApp)
                    }
                }
                mutableAppListBundles.addAll(matchingCollectorApps)
            }

            // An app can be added several times, once directly and once per matching bundle or
            // subscription; distinct keeps one copy in first-seen order.
            return mutableAppListBundles.distinct()
        }

        fun subscriptionActive(): Boolean {
            val unlockedItems = Preferences.unlockedApps()
            val subscriptionTypes = PurchaseDatasource.SubscriptionType.values().filter { unlockedItems.contains(it.sku()) }

            return subscriptionTypes.isNotEmpty()
        }

        fun fullBundlePurchased(): Boolean {
            return Preferences.globalUnlockActive() || Preferences.unlockedApps().contains(BundleType.Full.identifier()) || Preferences.unlockedApps().contains(BundleType.FullDiscount.identifier())
        }

        fun fullUnlockActive(): Boolean {
            // If there are no purchases available...
            return (subscriptionActive() || fullBundlePurchased() || CollectorAppDatasource.purchasableApps().isEmpty())
        }

        fun anyBundlePurchased(): Boolean {
            val unlockedItems = Preferences.unlockedApps()
            val bundleTypes = BundleType.values().filter { unlockedItems.contains(it.identifier()) }

            return bundleTypes.isNotEmpty()
        }

        /**
         * Builds a letter code: S for subscription, G for global unlock, P for a Full or
         * FullDiscount bundle. For example, subscription plus full bundle gives "S P " with a
         * trailing space, and nothing unlocked gives an empty string.
         */
        fun purchaseStatus(): String {
            var ret = ""

            if (subscriptionActive()) { ret += "S " }
            if (Preferences.globalUnlockActive()) { ret += "G " }
            if (Preferences.unlockedApps().contains(BundleType.Full.identifier()) || Preferences.unlockedApps().contains(BundleType.FullDiscount.identifier())) { ret += "P " }

            return ret
        }
    }
}
