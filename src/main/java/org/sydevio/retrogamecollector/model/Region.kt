/*
 * Lists the country markets the app supports and maps each one to a display name, a release region
 * and marketplace search URLs. The private domain helper supplies host suffixes to ebayPrefix,
 * which cleans up a search term with the util extensions before URL-encoding it. amazonPrefix
 * gives a URL only for US and null for every other region, so callers must handle null.
 * setDefaultRegion turns the device locale's country into a Region and stores it through
 * Preferences.
 */
package org.sydevio.retrogamecollector.model

import android.content.Context
import android.net.Uri
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.util.searchQueryAppendConsole
import org.sydevio.retrogamecollector.util.uniqueWordsOnly

enum class Region {

    US, UK, AU, AT, BE, CAN, CZ, DK, EE, FI, DE, PH, FR, GR, HK, IE, IN, IT, MAL, NL, NO, PO, RU, SI, ES, SE, CH;

    fun regionName() = when (this) {
        US -> "United States"
        UK -> "United Kingdom"
        AU -> "Australia"
        AT -> "Austria"
        BE -> "Belgium"
        CAN -> "Canada"
        CZ -> "Czech Republic"
        DK -> "Denmark"
        DE -> "Germany"
        PH -> "Philipines"
        FR -> "France"
        GR -> "Greece"
        HK -> "Hongkong"
        IE -> "Ireland"
        IN -> "India"
        IT -> "Italy"
        MAL -> "Malaysia"
        NL -> "Netherlands"
        NO -> "Norway"
        PO -> "Poland"
        RU -> "Russia"
        SI -> "Singapore"
        ES -> "Spain"
        SE -> "Sweden"
        CH -> "Switzerland"
        FI -> "Finland"
        EE -> "Estonia"
    }

    /**
     * Several regions share a host suffix: DK, DE, FI and EE all use .de, and US, CZ, GR, NO and
     * RU all use .com.
     */
    private fun domain() = when (this) {
        US, CZ, GR, NO, RU -> ".com"
        UK -> ".co.uk"
        AU -> ".com.au"
        AT -> ".at"
        BE -> ".be"
        CAN -> ".ca"
        DK, DE, FI, EE -> ".de"
        PH -> ".ph"
        FR -> ".fr"
        HK -> ".com.hk"
        IE -> ".ie"
        IN -> ".in"
        IT -> ".it"
        MAL -> ".com.my"
        NL -> ".nl"
        PO -> ".pl"
        SI -> ".com.sg"
        ES -> ".es"
        SE -> ".se"
        CH -> ".ch"
    }

    /**
     * Every constant maps to exactly one of the two release regions, and because this is an
     * exhaustive when, a new constant that isn't listed here won't compile.
     */
    fun releaseRegion() = when (this) {
        US, CAN, PH, HK, IN, MAL, RU, SI -> ReleaseRegion.NtscUS
        UK, AU, AT, BE, CZ, DK, DE, FR, GR, IE, IT, NL, NO, PO, ES, SE, CH, FI, EE -> ReleaseRegion.PalEurope
    }

    fun ebayPrefix(searchTerm: String): String {
        var newSearchTerm = searchTerm.searchQueryAppendConsole().uniqueWordsOnly()
        // BE and SE use fixed hosts, and every other region builds its host from domain(), so AU
        // appends .com.au to the host.
        val prefix = when (this) {
            BE -> "https://www.benl.ebay.be/sch/?_nkw="
            SE -> "http://m.tradera.com/search?q="
            else -> "https://www.ebay${domain()}/sch/i.html?_nkw="
        }
        return prefix +
                Uri.encode(newSearchTerm) + "&mkrid=711-53200-19255-0&siteid=0&mkcid=1&campid=YOUR_CAMPAIGN_ID&toolid=20004&mkevt=1"
    }
    fun amazonPrefix(): String? {
        return when (this) {
            US -> "https://www.amazon.com/s?tag=YOUR_ASSOCIATE_TAG&i=videogames&k="
            else -> null
        }
    }

    companion object {

        fun setDefaultRegion(context: Context) {
            val lang = context.getResources().getConfiguration().locale.country
            // Locale country codes GB, CA, PL, MY and SG differ from the constant names, so they
            // are renamed before lookup. SI (Slovenia) has no constant and is cleared.
            val region = when (lang) {
                "GB" -> "UK"
                "CA" -> "CAN"
                "PL" -> "PO"
                "MY" -> "MAL"
                "SG" -> "SI"
                "SI" -> ""
                else -> lang
            }
            var selectedRegion: Region
            // valueOf throws IllegalArgumentException for any code that has no matching constant,
            // and the catch then selects US, so a locale country of JP ends up as US.
            selectedRegion = try {
                Region.valueOf(region)
            }
            catch (ex: IllegalArgumentException) {
                US
            }
            Preferences.setRegion(selectedRegion)
        }
    }
}
