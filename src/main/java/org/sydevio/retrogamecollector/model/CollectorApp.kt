/*
 * Holds one collectable system together with its settings table, and derives from it the download
 * locations for its resource archives, whether it is installed, and names that depend on the
 * user's release region. CollectorApp.from builds an instance from a CollectorAppType by asking
 * CollectorAppSettings.from for the settings row and the type itself for its flags. The region is
 * read from Preferences at two different times. The media URLs are fixed when the object is
 * constructed, while regionalName and searchName read the region again on every call.
 */
package org.sydevio.retrogamecollector.model

import android.content.Context
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.FileManager
import org.sydevio.retrogamecollector.ui.lookup.LookupViewModel
import org.sydevio.retrogamecollector.util.EnumCompanion

/**
 * A non-null customConsoleType marks a user-defined console, and installed() then skips the
 * file-system check. The companion's from() always passes null, so this value is only set by
 * callers that build the object directly.
 */
class CollectorApp(val settings: CollectorAppSettings, val builtIn: Boolean, val sku: String?, val appType: CollectorAppType, val customConsoleType: CustomConsoleType? = null, val bundleTypes: List<BundleType>) {

    /**
     * Because this is prefs_SHORTAPPID and not the enum name, A2600 gives "2600" and NSWITCH gives
     * "SWITCH".
     */
    val identifier = settings.prefs_SHORTAPPID

    // Media

    data class Media(val baseResourceUrl: String, val extendedResourceUrl: String) {
        /**
         * Returns the base archive URL first and the extended one second.
         */
        fun urls() = listOf(baseResourceUrl, extendedResourceUrl)
    }

    /**
     * The identifier is appended with no separator, so mediaPath must end with "/"; for C64 the
     * result is mediaPath followed by "C64".
     */
    val mediaBaseUrl = "$mediaPath$identifier"

    init {
        // Alternative media location, currently unused
        val mediaBaseUrlSlow = "$mediaPathSlow$identifier"
    }

    /**
     * Property initializers run in declaration order, so this block must stay below mediaBaseUrl.
     * If it were moved above, it would read that property before it is set. The region is read
     * only once, so changing it later leaves these URLs unchanged.
     */
    val media: Media = run {
        // This `when` expression has no else branch. A new ReleaseRegion value would need its own
        // archive name here, in regionalName and in searchName.
        val baseResource = when (Preferences.region().releaseRegion()) {
            // For PalEurope this gives "basepal.zip", and for NtscUS "base.zip"; the extended
            // archive is the same for both.
            ReleaseRegion.PalEurope -> "base${"pal"}.zip"
            ReleaseRegion.NtscUS -> "base${".zip"}"
        }
        Media(
            baseResourceUrl = "$mediaBaseUrl$baseResource",
            extendedResourceUrl = "${mediaBaseUrl}extended.zip"
        )
    }

    /**
     * Custom consoles return true without asking FileManager. Every other app counts as installed
     * only while its resource directory exists.
     */
    fun installed(): Boolean {
        if (customConsoleType != null) {
            return true
        }
        return FileManager.resourceDirectoryExistsFor(this)
    }

    /**
     * prefs_SYSTEMNAMEPAL defaults to prefs_SYSTEMNAME, but every row in the table passes both.
     * Only rows that give a different PAL name, such as GEN, SCD and OD2, change with the region.
     */
    fun regionalName(): String = when (Preferences.region().releaseRegion()) {
        ReleaseRegion.PalEurope -> settings.prefs_SYSTEMNAMEPAL
        ReleaseRegion.NtscUS -> settings.prefs_SYSTEMNAME
    }

    /**
     * prefs_SEARCHNAMEPAL is nullable, so PAL users fall back to prefs_SEARCHNAME unless the row
     * sets a PAL name; GEN, SCD and OD2 are the rows that do.
     */
    fun searchName(): String = when (Preferences.region().releaseRegion()) {
        ReleaseRegion.PalEurope -> settings.prefs_SEARCHNAMEPAL ?: settings.prefs_SEARCHNAME
        ReleaseRegion.NtscUS -> settings.prefs_SEARCHNAME
    }

    /**
     * rawValue is the upper-case text key that the companion uses for lookup.
     */
    enum class CustomConsoleType(val rawValue: String) {
        Game("GAME"),
        Movie("MOVIE"),
        Book("BOOK"),
        Other("OTHER");

        fun mediaType(context: Context): String {
            return when (this) {
                Game -> context.getString(R.string.game)
                Movie -> context.getString(R.string.movieSingle)
                Book -> context.getString(R.string.bookSingle)
                Other -> context.getString(R.string.other)
            }
        }

        /**
         * Game and Other return null, so callers have to handle the case where there is no lookup
         * search type.
         */
        fun searchType(): LookupViewModel.SearchType? {
            return when (this) {
                Game -> null
                Movie -> LookupViewModel.SearchType.Movies
                Book -> LookupViewModel.SearchType.Books
                Other -> null
            }
        }

        /**
         * Only Game has a manual by default.
         */
        fun hasManualByDefault(): Boolean {
            return when (this) {
                Game -> true
                Movie -> false
                Book -> false
                Other -> false
            }
        }

        /**
         * This is the inverse of hasManualByDefault: every type except Game uses the custom icon.
         */
        fun useCustomAllIcon(): Boolean {
            return when (this) {
                Game -> false
                Movie -> true
                Book -> true
                Other -> true
            }
        }

        fun icon(): FontAwesomeIcons {
            return when (this) {
                Game -> FontAwesomeIcons.fa_gamepad
                Movie -> FontAwesomeIcons.fa_video_camera
                Book -> FontAwesomeIcons.fa_book
                Other -> FontAwesomeIcons.fa_diamond
            }
        }

        /**
         * Builds a map keyed by rawValue, for example "MOVIE" maps to Movie; the keys must stay
         * unique, because associateBy keeps only the last match.
         */
        companion object : EnumCompanion<String, CustomConsoleType>(values().associateBy { it.rawValue })
    }

    companion object {

        const val mediaPath = "http://media-alt.collector-assets.example/"
        const val mediaPathSlow = "http://collector-assets.example/media-sec/"

        /**
         * The builtIn value comes from CollectorAppType.builtIn(), which returns false for every
         * constant, and customConsoleType is always null here.
         */
        fun from(appType: CollectorAppType): CollectorApp {
            return CollectorApp(
                settings = CollectorAppSettings.from(appType),
                builtIn = appType.builtIn(),
                sku = appType.sku(),
                appType = appType,
                customConsoleType = null,
                bundleTypes = BundleType.bundlesFor(appType)
            )
        }
    }
}
