/*
 * Builds one cached list of collector apps and splits it into subsets by access and install state.
 * The list holds every CollectorAppType except DUMMY, the apps parsed from an embedded JSON array,
 * and the custom consoles, all sorted by regional name. Access is worked out again on each call
 * from preferences and PurchaseValidator, so the subsets follow the current unlock state. The list
 * itself changes only when update() rebuilds it. The subset lists take their order from the
 * overview sorting preference.
 */
package org.sydevio.retrogamecollector.datasource

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.coordinator.SessionManager
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.CollectorAppType
import org.sydevio.retrogamecollector.model.RemoteCollectorAppInfo
import org.sydevio.retrogamecollector.ui.overview.OverviewSortActivityViewModel

class CollectorAppDatasource {
    companion object {
        /**
         * This is computed the first time the companion is used, so later changes to custom
         * consoles or app types appear only after update().
         */
        var allApps: List<CollectorApp> = generateAllApps()

        fun update() {
            allApps = generateAllApps()
        }

        private fun generateAllApps(): List<CollectorApp> {
            return CollectorAppType.values()
                    .mapNotNull {
                        // Returning null here makes mapNotNull drop DUMMY from the list.
                        if (it == CollectorAppType.DUMMY) {
                            null
                        } else {
                            CollectorApp.from(it)
                        }
                    }
                    .plus(cachedRemoteCollectorApps())
                    .plus(SessionManager.customCollectionDatasource.customConsoles)
                    .sortedBy { it.regionalName() }
        }

        private fun cachedRemoteCollectorApps(): List<CollectorApp> {
            // Remote collector app definitions bundled with the app as JSON
            val json = """
            [
                {
                    "w": 10,
                    "h": 15,
                    "subAppA": "",
                    "subAppB": "",
                    "shortAppId": "SG1000",
                    "searchName": "SG-1000",
                    "database": "sg1000db.sqlite",
                    "systemName": "SG-1000",
                    "mediaType": "Cart",
                    "mediaDefName": "G-XXXX",
                    "dbContentVersion": 1,
                    "contentType": "game",
                    "releaseYear": 1983,
                    "brand": "Sega",
                    "noReleaseDates": false,
                    "hasManualByDefault": true,
                    "purchaseAble": true,
                    "flavour": "blue"
                }
            ]
            """

            val parser: Parser = Parser()
            val stringBuilder: StringBuilder = StringBuilder(json)
            // If the parsed root is not a JSON array, the safe cast gives null and the function
            // returns an empty list instead of throwing.
            val data: JsonArray<JsonObject>? = parser.parse(stringBuilder) as? JsonArray<JsonObject>

            return data?.map { (RemoteCollectorAppInfo.fromJson(it)).collectorApp() } ?: emptyList()
        }

        /**
         * The checks are joined with OR, so any single one grants access: global unlock, a
         * purchase found among the unlocked apps, freebie status or free status.
         */
        private fun accessibleApps(): List<CollectorApp> {
            val globalUnlockActive = Preferences.globalUnlockActive()
            val unlockedApps = Preferences.unlockedApps()
            val purchasedApps = PurchaseValidator.purchasedAppsOutOf(allApps, unlockedApps)
            return allApps.filter {
                globalUnlockActive || (it in purchasedApps) || PurchaseValidator.isFreebie(it) || PurchaseValidator.isFree(it)
            }
        }

        /**
         * This counts only purchases, so apps reached through global unlock, freebie or free
         * status are not included.
         */
        fun purchasedAppsCount(): Int = PurchaseValidator.purchasedAppsOutOf(allApps, Preferences.unlockedApps()).size

        fun availableApps(sorted: Boolean = false): List<CollectorApp> {
            // Installed apps whose covers are flagged for redownload are left out here. They
            // appear in downloadableApps, which filters on the negation of this same predicate.
            val apps = accessibleApps().filter { it.installed() && !Preferences.redownloadCovers(it) }

            if (sorted) {
                return when (Preferences.overviewSortingMode()) {
                    OverviewSortActivityViewModel.SortMode.Name -> {
                        apps.sortedBy { it.regionalName() }
                    }
                    OverviewSortActivityViewModel.SortMode.Value -> {
                        apps.sortedByDescending { Preferences.lastTotalCollectionValue(app = it) ?: 0.0 }
                    }
                    OverviewSortActivityViewModel.SortMode.GameCount -> {
                        apps.sortedByDescending { Preferences.lastOwnedGameCount(app = it) ?: 0 }
                    }
                    OverviewSortActivityViewModel.SortMode.Completion -> {
                        // If no total is stored it defaults to 1, so the division stays defined.
                        // For example, 30 owned of 120 gives 0.25, and an app with no stored
                        // counts gives 0/1 = 0.
                        apps.sortedByDescending {
                            val ownedGames = Preferences.lastOwnedGameCount(app = it) ?: 0
                            val totalGames = Preferences.lastTotalGameCount(app = it) ?: 1
                            ownedGames.toDouble() / totalGames
                        }
                    }
                    OverviewSortActivityViewModel.SortMode.Brand -> {
                        // sortedBy is stable, so sorting by year first and then by brand groups
                        // the apps by brand, with each brand in release-year order.
                        apps.sortedBy { it.settings.prefs_releaseYear }
                            .sortedBy { it.settings.prefs_brand }
                    }
                    OverviewSortActivityViewModel.SortMode.ReleaseYear -> {
                        // As with Brand, the final key sets the groups: apps are grouped by year
                        // and listed alphabetically within each year.
                        apps.sortedBy { it.regionalName() }
                            .sortedBy { it.settings.prefs_releaseYear }
                    }
                }
            } else {
                return apps
            }
        }

        fun downloadableApps(): List<CollectorApp> = accessibleApps().filterNot { it.installed() && !Preferences.redownloadCovers(it) }.run {
            when (Preferences.overviewSortingMode()) {
                // These modes keep the allApps order, which is already by regional name.
                OverviewSortActivityViewModel.SortMode.Name,
                OverviewSortActivityViewModel.SortMode.Value,
                OverviewSortActivityViewModel.SortMode.GameCount,
                OverviewSortActivityViewModel.SortMode.Completion -> {
                    this
                }
                OverviewSortActivityViewModel.SortMode.Brand -> {
                    sortedBy { it.settings.prefs_releaseYear }
                        .sortedBy { it.settings.prefs_brand }
                }
                OverviewSortActivityViewModel.SortMode.ReleaseYear -> {
                    sortedBy { it.regionalName() }
                        .sortedBy { it.settings.prefs_releaseYear }
                }
            }
        }

        /**
         * An app counts as purchasable when it is not accessible now. accessibleApps() is
         * evaluated once for each element of allApps.
         */
        fun purchasableApps(): List<CollectorApp> = allApps.filter { it !in accessibleApps() }.run {
            when (Preferences.overviewSortingMode()) {
                OverviewSortActivityViewModel.SortMode.Name, OverviewSortActivityViewModel.SortMode.Value, OverviewSortActivityViewModel.SortMode.GameCount, OverviewSortActivityViewModel.SortMode.Completion -> {
                    this
                }
                OverviewSortActivityViewModel.SortMode.Brand -> {
                    sortedBy { it.settings.prefs_releaseYear }
                        .sortedBy { it.settings.prefs_brand }
                }
                OverviewSortActivityViewModel.SortMode.ReleaseYear -> {
                    sortedBy { it.regionalName()}
                        .sortedBy { it.settings.prefs_releaseYear }
                }
            }
        }

        /**
         * When a freebie is available, every app that is not yet accessible is offered as a
         * freebie choice. Otherwise the list is empty.
         */
        fun freebieApps(): List<CollectorApp> = if (PurchaseValidator.freebieAvailable()) {
            purchasableApps()
        } else {
            listOf()
        }
    }
}
