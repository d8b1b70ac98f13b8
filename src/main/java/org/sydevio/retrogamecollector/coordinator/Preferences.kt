/*
 * Persists settings and bookkeeping values in Android SharedPreferences through a static API on
 * the companion object. Every value is addressed by a Type constant, and Type.id builds the key
 * from the constant's name plus an optional type id, app system name, index and secondary index,
 * so one constant can hold separate values per app, per collection type, per device or per widget.
 * sharedPreferencesFor sends the three secure types to GlobalSessionManager's secure stores and
 * everything else to one private preferences file. Typed private helpers wrap the raw get and put
 * calls, and the public getters and setters add defaults, fallbacks to older global keys and an
 * in-memory cache for the secure values on top of them.
 */
package org.sydevio.retrogamecollector.coordinator

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import java.util.Date
import org.sydevio.retrogamecollector.model.CollectionType
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Region
import org.sydevio.retrogamecollector.model.sync.SyncInput
import org.sydevio.retrogamecollector.ui.collectionlist.CollectorContainerActivity
import org.sydevio.retrogamecollector.ui.overview.OverviewSortActivityViewModel
import org.sydevio.retrogamecollector.util.Analytics
import org.sydevio.retrogamecollector.util.EnumCompanion
import org.sydevio.retrogamecollector.util.FeatureFlags

/**
 * Holds no instance state; all stored access goes through the companion object and the nested
 * enums, which may call its private helpers.
 */
class Preferences {

    /**
     * rawValue is what gets stored under THEME, so changing a rawValue makes existing stored
     * values map to a different constant or to none.
     */
    enum class Theme(val rawValue: Int) {
        System(0),
        Light(1),
        Dark(2);

        /**
         * associateBy builds a map from each rawValue to its constant, and EnumCompanion is given
         * that map; theme() and the similar getters below turn stored ints back into constants
         * through fromValue.
         */
        companion object: EnumCompanion<Int, Theme>(values().associateBy { it.rawValue })
    }

    /**
     * Classic has rawValue 0, and 0 is what colorTheme() looks up when nothing has been stored
     * yet.
     */
    enum class ColorTheme(val rawValue: Int) {
        Classic(0),
        Standard(1),
        Desktop95(2),
        PocketGreen(3);

        companion object: EnumCompanion<Int, ColorTheme>(values().associateBy { it.rawValue })
    }

    /**
     * rawValue becomes the secondary index of the COLLECTIONBARFILTERITEM key, so each filter item
     * gets its own boolean per collection type.
     */
    enum class CollectionBarFilterItem(val rawValue: Int) {
        Games(0),
        Consoles(1),
        Controllers(2),
        Accessories(3);

        companion object: EnumCompanion<Int, CollectionBarFilterItem>(values().associateBy { it.rawValue })
    }

    /**
     * Stored by rawValue under the global and the per-app wanted pricing basis keys; Game at 0 is
     * the default when nothing is stored.
     */
    enum class CollectionElement(val rawValue: Int) {
        Game(0),
        GameAndManual(1),
        GameManualAndBox(2),
        GameManualAndBoxSealed(3);

        companion object: EnumCompanion<Int, CollectionElement>(values().associateBy { it.rawValue })
    }

    /**
     * GameCount has rawValue 0 and is what graphSortMethod() returns when no value is stored.
     */
    enum class GraphSortMethod(val rawValue: Int) {
        GameCount(0),
        CollectionValue(1),
        Remaining(2);

        companion object: EnumCompanion<Int, GraphSortMethod>(values().associateBy { it.rawValue })
    }

    /**
     * Stored per collection type under COLLECTIONSORTMETHOD; Name at 0 is the result when a
     * collection type has no stored method.
     */
    enum class CollectionSortMethod(val rawValue: Int) {
        Name(0),
        CollectionValue(1),
        Rating(2),
        Publisher(3),
        PublisherAmountOfGames(4),
        ReleaseDate(5),
        UserScore(6),
        Series(7);

        companion object: EnumCompanion<Int, CollectionSortMethod>(values().associateBy { it.rawValue })
    }

    /**
     * Never and the two periodic values pick different analytics events in
     * setAuctionWatchNotification before the rawValue is stored.
     */
    enum class AuctionWatchNotification(val rawValue: Int) {
        Never(0),
        Daily(1),
        Weekly(2);

        companion object: EnumCompanion<Int, AuctionWatchNotification>(values().associateBy { it.rawValue })
    }

    /**
     * The constant's name is the first part of every key it produces, so renaming a constant
     * orphans its stored values; reordering is harmless because ordinals are not used in keys.
     */
    enum class Type {
        DBVERSION,
        COLLECTIONLISTREQUIRESGAME,
        COLLECTIONLISTREQUIRESMANUAL,
        COLLECTIONLISTREQUIRESBOX,
        PALBEFORENTSCCOVERS,
        CUSTOMCATEGORY,
        REGION,
        CURRENCY,
        CURRENCYRATE,
        WANTEDPRICINGBASIS,
        WANTEDCONSOLEPRICINGBASIS,
        GRAPHSORTMETHOD,
        BACKGROUNDCOUNTERONALLGAMES,
        BACKGROUNDCOUNTERGENERAL,
        PRICINGSYNCDATE,
        EXCLUDEDLISTS,
        DBCONTENTVERSION,
        LASTTOTALGAMECOUNT,
        LASTOWNEDGAMECOUNT,
        LASTTOTALVALUE,
        LASTSYNCDATE,
        CUSTOMCATEGORYCHANGEDON,
        SYNCUSER,
        SYNCHASH,
        SYNCDEVICEID,
        SYNCUSERID,
        NICKNAME,
        COLLECTIONSORTMETHOD,
        COLLECTIONSORTDESCENDING,
        SYNCDELETIONS,
        LASTOPENEDCONSOLE,
        LASTOPENEDCONSOLENORESET,
        FREEBIE,
        UNLOCKEDAPPS,
        IOSMIGRATION,
        COACHMARKBACKTOOVERVIEW,
        OVERVIEWSORTINGMODE,
        COLLECTIONSHOWVALUES,
        OVERVIEWHIDEPURCHASABLECONSOLES,
        OVERVIEWHIDEAVAILABLEFORDOWNLOAD,
        COVERDOWNLOADATTEMPTS,
        REDOWNLOADCOVERS,
        DIDMIGRATETOSALTYPREFS,
        HIDERGD,
        COVERVIEWACTIVE,
        GAMEQUANTITYSHOWALLREGIONS,
        GAMEQUANTITYREGIONINDEX,
        STARTUPMESSAGE,
        OVERVIEWFAVORITES,
        LASTAPPVERSION,
        DIDPERFORMMARKETCHECK,
        DIDPERFORMAUCTIONWATCHCHECK,
        COLLECTIONBARFILTERITEM,
        USEREXPERIMENT,
        THEME,
        COLORTHEME,
        QUICKADDTOGGLE,
        BARCODEUPDATEDATE,
        AUCTIONWATCHNOTIFICATION,
        AUCTIONWATCHVIEWEDTIMESTAMP,
        AUCTIONWATCHNOTIFICATIONTIMESTAMP,
        AUCTIONWATCHNAUCTIONSSINCELASTVIEWED,
        AUCTIONWATCHLASTCHECKEDDATE,
        DIDSHOWWELCOMEMESSAGE,
        HIDELISTSUGGESTIONS,
        LASTSELECTEDTAB,
        LASTCONTENTUPDATEDATE,
        BASECHECK,
        OVERVIEWWIDGETMINIMIZED,
        OVERVIEWWIDGETS,
        OVERVIEWWIDGETSEEN,
        ONETIMECORRECTION,
        GLOBALUNLOCKACTIVE,
        EXPIRESUB,
        DIDUPDATEREFDB,
        WASSUBSCRIPTIONACTIVE,
        CUSTOMCOLLECTIONUUID,
        FIX20230714,
        REQUESTEDHIGHRESCOVERS,
        HASHIGHRESCOVERS,
        FIX20230802,
        GAMEDETAILPRICINGAUCTIONSONTOP,
        ;

        // Preference key: type name, type id, app system name, index and optional secondary index
        fun id(app: CollectorApp? = null, typeId: String, index: Int? = null, secondaryIndex: Int? = null): String {
            // Parts are joined with no separators: THEME with no extras gives "THEME", and
            // COLLECTIONBARFILTERITEM with typeId "", no app, index 2 and secondaryIndex 1 gives
            // "COLLECTIONBARFILTERITEM2_SEC=1". A null app or index contributes nothing, so the
            // per-app form of a key is the global key with the app's system name appended.
            return "${this}${typeId}${app?.settings?.prefs_SYSTEMNAME ?: ""}${index ?: ""}${ if (secondaryIndex != null) {"_SEC=${secondaryIndex}"} else {""} }"
        }

        // Types kept in the secure shared preferences
        fun secure() = when (this) {
            // Only these three constants return true; moving a constant into or out of this list
            // switches the store its key is read from, and values already written in the other
            // store are not brought along.
            FREEBIE -> true
            UNLOCKEDAPPS -> true
            IOSMIGRATION -> true
            else -> false
        }
    }

    /*
        MARK: - One time corrections
     */

    enum class OneTimeCorrection {
        /**
         * Each constant stands for a correction that should run once and then be recorded as done
         * in the regular preferences.
         */
        FaultyAppTotals2209
        ;

        /**
         * The identifier becomes the index of the ONETIMECORRECTION key, so it has to stay fixed
         * and differ between constants or two corrections would share one flag.
         */
        fun identifier(): Int = when (this) {
            FaultyAppTotals2209 -> 4
        }

        /**
         * The flag defaults to false, so a correction counts as needed until markAsHandled has
         * written true for its identifier.
         */
        fun isNeeded() = !boolValueFor(type = Type.ONETIMECORRECTION, index = identifier())

        /**
         * Written through the regular preferences because ONETIMECORRECTION is not a secure type.
         */
        fun markAsHandled() = setBoolValueFor(type = Type.ONETIMECORRECTION, newValue = true, index = identifier())
    }

    companion object {
        /**
         * Name of the preferences file for all non-secure types; changing it would start from an
         * empty file and lose every stored value.
         */
        private const val PREFSNAME = "CollectorPreferences"
        /**
         * Secure types go to GlobalSessionManager's secure stores, and oldSecPrefs chooses its
         * fallback store over the current one; for every other type oldSecPrefs has no effect and
         * the private file is used.
         */
        private fun sharedPreferencesFor(type: Type, oldSecPrefs: Boolean = false): SharedPreferences =
            when {
                type.secure() -> if (oldSecPrefs) {
                        GlobalSessionManager.secureSharedPreferencesFallback
                    } else {
                        GlobalSessionManager.secureSharedPreferences
                    }
                else -> CollectorApplication.appContext().getSharedPreferences(PREFSNAME, MODE_PRIVATE)
            }

        /*
            MARK: - Base methods
         */

        private fun setIntValueFor(type: Type, typeId: String = "", newValue: Int, app: CollectorApp? = null, index: Int? = null) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after a setter already sees the new value.
            val editor = sharedPreferencesFor(type).edit()

            editor.putInt(type.id(app, typeId, index), newValue)
            editor.apply()
        }

        /**
         * The contains check lets callers tell "never stored" (null) from a stored 0; getInt's 0
         * default is never returned for an absent key.
         */
        private fun intValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null): Int? {
            val sharedPreferences = sharedPreferencesFor(type)
            val id = type.id(app, typeId, index)

            return if (sharedPreferences.contains(id)) {
                sharedPreferences.getInt(id, 0)
            } else {
                null
            }
        }

        private fun setLongValueFor(type: Type, typeId: String = "", newValue: Long, app: CollectorApp? = null, index: Int? = null) {
            val editor = sharedPreferencesFor(type).edit()

            editor.putLong(type.id(app, typeId, index), newValue)
            editor.apply()
        }

        private fun longValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null): Long? {
            val sharedPreferences = sharedPreferencesFor(type)
            val id = type.id(app, typeId, index)

            return if (sharedPreferences.contains(id)) {
                sharedPreferences.getLong(id, 0)
            } else {
                null
            }
        }

        private fun setDoubleValueFor(type: Type, typeId: String = "", newValue: Double, app: CollectorApp? = null, index: Int? = null) {
            val editor = sharedPreferencesFor(type).edit()

            // The Double is narrowed to a Float for storage, so reading it back gives the
            // float-rounded value widened to Double rather than the exact original.
            editor.putFloat(type.id(app, typeId, index), newValue.toFloat())
            editor.apply()
        }

        private fun doubleValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null): Double? {
            val sharedPreferences = sharedPreferencesFor(type)
            val id = type.id(app, typeId, index)

            return if (sharedPreferences.contains(id)) {
                // The 0f default is never used because contains has already confirmed the key
                // exists.
                sharedPreferences.getFloat(id, 0f).toDouble()
            } else {
                null
            }
        }

        private fun setDateValueFor(type: Type, typeId: String = "", newValue: Date, app: CollectorApp? = null, index: Int? = null) {
            // Dates are stored as their epoch milliseconds in a Long, so dateValueFor rebuilds the
            // same instant and returns null when the key is absent.
            setLongValueFor(type, typeId, newValue.time, app = app, index = index)
        }

        private fun dateValueFor(type: Type, typeId: String = "", app: CollectorApp? =  null, index: Int? = null): Date? {
            val longVal = longValueFor(type, typeId, app = app, index = index)

            return if (longVal != null) {
                Date(longVal)
            } else {
                null
            }
        }

        /**
         * Only the boolean helpers pass secondaryIndex into Type.id; every other helper builds
         * keys from type, typeId, app and index alone.
         */
        private fun setBoolValueFor(type: Type, typeId: String = "", newValue: Boolean, app: CollectorApp? = null, index: Int? = null, secondaryIndex: Int? = null) {
            val editor = sharedPreferencesFor(type).edit()

            editor.putBoolean(type.id(app, typeId, index, secondaryIndex = secondaryIndex), newValue)
            editor.apply()
        }

        /**
         * Unlike the other readers there is no contains check: an absent key yields defValue,
         * which lets callers chain a fallback read in as the default.
         */
        private fun boolValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null, secondaryIndex: Int? = null, defValue: Boolean = false, oldSecPrefs: Boolean = false): Boolean =
            sharedPreferencesFor(type, oldSecPrefs).getBoolean(type.id(app, typeId, index, secondaryIndex = secondaryIndex), defValue)

        private fun setStringValueFor(type: Type, typeId: String = "", newValue: String, app: CollectorApp? = null, index: Int? = null) {
            val editor = sharedPreferencesFor(type).edit()

            editor.putString(type.id(app, typeId, index), newValue)
            editor.apply()
        }

        /**
         * oldSecPrefs is forwarded to sharedPreferencesFor so migration can read the fallback
         * secure store; regular callers leave it false.
         */
        private fun stringValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null, oldSecPrefs: Boolean = false): String? {
            val sharedPreferences = sharedPreferencesFor(type, oldSecPrefs)
            val id = type.id(app, typeId, index)

            return if (sharedPreferences.contains(id)) {
                sharedPreferences.getString(id, null)
            } else {
                null
            }
        }

        /**
         * Lists are stored as one string joined with this separator, so an element that contains
         * the separator text would be split apart when read back.
         */
        private const val arrayDataSeperator = "*_SEPDATA_*"

        /**
         * An empty list is stored as an empty string, which stringArrayValueFor reads back as a
         * one-element list holding "", not as an empty list.
         */
        private fun setStringArrayValueFor(type: Type, typeId: String = "", newValues: List<String>, app: CollectorApp? = null, index: Int? = null) {
            setStringValueFor(type = type, typeId = typeId, newValue = newValues.joinToString(separator = arrayDataSeperator), app = app, index = index)
        }

        /**
         * Reads the current list, adds the value at the end and writes the whole joined string
         * back; with "a" and "b" stored, appending "c" stores a, b and c joined by the separator.
         * An absent key starts from an empty list.
         */
        private fun appendStringArrayValueFor(type: Type, typeId: String = "", appendValue: String, app: CollectorApp? = null, index: Int? = null) {
            val current = ArrayList<String>().also {
                stringArrayValueFor(type = type, typeId = typeId, app = app, index = index)?.let { values ->
                    it.addAll(values)
                }

                it.add(appendValue)
            }

            setStringArrayValueFor(type = type, typeId = typeId, newValues = current, app = app, index = index)
        }

        /**
         * Returns null only when the key is absent; a stored value always yields at least one
         * element because split never returns an empty list.
         */
        private fun stringArrayValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null, oldSecPrefs: Boolean = false): List<String>? {
            return stringValueFor(type = type, typeId = typeId, app = app, index = index, oldSecPrefs = oldSecPrefs)?.split(
                delimiters = arrayOf(arrayDataSeperator)
            )
        }

        private fun setIntArrayValueFor(type: Type, typeId: String = "", newValues: List<Int>, app: CollectorApp? = null, index: Int? = null) {
            val values = newValues.map { it.toString() }

            setStringArrayValueFor(type, typeId, values, app = app, index = index)
        }

        /**
         * Elements that do not parse as Int are dropped by mapNotNull, so a stored empty list,
         * read back as [""], becomes an empty list here.
         */
        private fun intArrayValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null): List<Int>? {
            return stringArrayValueFor(type, typeId, app = app, index = index)?.mapNotNull { it.toIntOrNull() }
        }

        /**
         * Removing the key makes the typed readers return null or their default again; it uses the
         * same store routing as the setters.
         */
        private fun removeValueFor(type: Type, typeId: String = "", app: CollectorApp? = null, index: Int? = null) {
            val editor = sharedPreferencesFor(type).edit()

            editor.remove(type.id(app, typeId, index))
            editor.apply()
        }

        /*
            MARK: - Database
         */

        fun databaseVersion(app: CollectorApp): Int = intValueFor(type = Type.DBVERSION, app = app) ?: 100

        /**
         * Stored per app; databaseVersion returns 100 when this key is absent, and
         * resetDatabaseVersion removes the key to return to that default.
         */
        fun setDatabaseVersion(newValue: Int, app: CollectorApp) =
            setIntValueFor(type = Type.DBVERSION, newValue = newValue, app = app)

        fun resetDatabaseVersion(app: CollectorApp) =
            removeValueFor(type = Type.DBVERSION, app = app)

        /**
         * Reads the global key without an app, from before these flags were stored per app.
         */
        private fun deprecatedCollectionListRequiresGame(): Boolean =
            boolValueFor(type = Type.COLLECTIONLISTREQUIRESGAME)

        /**
         * The per-app key wins when present; otherwise the old global value becomes the default,
         * so a setting stored before per-app keys existed still applies. The same pattern is used
         * for the manual and box flags below.
         */
        fun collectionListRequiresGame(app: CollectorApp): Boolean =
            boolValueFor(type = Type.COLLECTIONLISTREQUIRESGAME, defValue = deprecatedCollectionListRequiresGame(), app = app)

        fun setCollectionListRequiresGame(newValue: Boolean, app: CollectorApp) =
            setBoolValueFor(type = Type.COLLECTIONLISTREQUIRESGAME, newValue = newValue, app = app)

        private fun deprecatedCollectionListRequiresManual(): Boolean =
            boolValueFor(type = Type.COLLECTIONLISTREQUIRESMANUAL)

        fun collectionListRequiresManual(app: CollectorApp): Boolean =
            boolValueFor(type = Type.COLLECTIONLISTREQUIRESMANUAL, defValue = deprecatedCollectionListRequiresManual(), app = app)

        fun setCollectionListRequiresManual(newValue: Boolean, app: CollectorApp) =
            setBoolValueFor(type = Type.COLLECTIONLISTREQUIRESMANUAL, newValue = newValue, app = app)

        private fun deprecatedCollectionListRequiresBox(): Boolean =
            boolValueFor(type = Type.COLLECTIONLISTREQUIRESBOX)

        fun collectionListRequiresBox(app: CollectorApp): Boolean =
            boolValueFor(type = Type.COLLECTIONLISTREQUIRESBOX, defValue = deprecatedCollectionListRequiresBox(), app = app)

        fun setCollectionListRequiresBox(newValue: Boolean, app: CollectorApp) =
            setBoolValueFor(type = Type.COLLECTIONLISTREQUIRESBOX, newValue = newValue, app = app)

        /**
         * Both fix flags are false until their setter stores true; they are global, not per app.
         */
        fun fixV20230714(): Boolean =
            boolValueFor(type = Type.FIX20230714)

        fun setFixV20230714(newValue: Boolean) =
            setBoolValueFor(type = Type.FIX20230714, newValue = newValue)

        fun fixV20230802(): Boolean =
            boolValueFor(type = Type.FIX20230802)

        fun setFixV20230802(newValue: Boolean) =
            setBoolValueFor(type = Type.FIX20230802, newValue = newValue)

        /*
            MARK: - Other
         */

        fun hideRetroGameDaily(): Boolean =
            boolValueFor(type = Type.HIDERGD)

        /**
         * Stored as a plain global boolean that defaults to false.
         */
        fun setHideRetroGameDaily(newValue: Boolean) =
            setBoolValueFor(type = Type.HIDERGD, newValue = newValue)

        fun palBeforeNtscCovers(): Boolean =
            boolValueFor(type = Type.PALBEFORENTSCCOVERS)

        fun setPalBeforeNtscCovers(newValue: Boolean) =
            setBoolValueFor(type = Type.PALBEFORENTSCCOVERS, newValue = newValue)

        /**
         * Keyed per app and per index, so each app can keep several custom category names; returns
         * null for an index that has never been set or has been removed.
         */
        fun customCategory(index: Int, app: CollectorApp): String? =
            stringValueFor(type = Type.CUSTOMCATEGORY, app = app, index = index)

        fun setCustomCategory(newValue: String, index: Int, app: CollectorApp) =
            setStringValueFor(type = Type.CUSTOMCATEGORY, newValue = newValue, app = app, index = index)

        fun removeCustomCategory(index: Int, app: CollectorApp) =
            removeValueFor(type = Type.CUSTOMCATEGORY, app = app, index = index)

        fun customCategoryChangedOn(app: CollectorApp): Long? =
            longValueFor(type = Type.CUSTOMCATEGORYCHANGEDON, app = app)

        fun setCustomCategoryChangedOn(newValue: Long, app: CollectorApp) =
            setLongValueFor(type = Type.CUSTOMCATEGORYCHANGEDON, newValue = newValue, app = app)

        /**
         * With nothing stored the result is Region.US; a stored string has to match a Region
         * constant name exactly because valueOf throws otherwise, and setRegion stores toString(),
         * which is that name unless Region overrides it.
         */
        fun region(): Region =
            Region.valueOf(stringValueFor(type = Type.REGION) ?: "US")

        /**
         * True once any region has been stored, whatever its value.
         */
        fun regionDefaultSelected(): Boolean =
            stringValueFor(type = Type.REGION) != null

        fun setRegion(newValue: Region) =
            setStringValueFor(type = Type.REGION, newValue = newValue.toString())

        /**
         * The currency string is the typeId, so each currency gets its own key, such as
         * "CURRENCYRATE" followed by the currency code.
         */
        fun currencyRateFor(currency: String): Long? =
            longValueFor(type = Type.CURRENCYRATE, typeId = currency)

        fun setCurrencyRateFor(currency: String, newRate: Long) =
            setLongValueFor(type = Type.CURRENCYRATE, typeId = currency, newValue = newRate)

        fun defaultCurrency(): String? =
            stringValueFor(type = Type.CURRENCY)

        fun setDefaultCurrency(newCurrency: String) =
            setStringValueFor(type = Type.CURRENCY, newValue = newCurrency)

        /**
         * Global default used when an app has no pricing basis of its own; an absent value reads
         * as 0, which is Game.
         */
        private fun wantedDefaultPricingBasis(): CollectionElement = CollectionElement.fromValue(intValueFor(type = Type.WANTEDPRICINGBASIS) ?: 0)!!

        private fun setWantedDefaultPricingBasis(newValue: CollectionElement) =
            setIntValueFor(type = Type.WANTEDPRICINGBASIS, newValue = newValue.rawValue)

        /**
         * The per-app value wins; without one the global default from wantedDefaultPricingBasis is
         * returned.
         */
        fun wantedPricingBasis(app: CollectorApp): CollectionElement = intValueFor(type = Type.WANTEDCONSOLEPRICINGBASIS, app = app)?.let { CollectionElement.fromValue(it) } ?: wantedDefaultPricingBasis()

        /**
         * Writes both the per-app value and the global default, so the basis chosen last for one
         * app becomes the result for every app that has no value of its own.
         */
        fun setWantedPricingBasis(app: CollectorApp, newValue: CollectionElement) {
            setIntValueFor(type = Type.WANTEDCONSOLEPRICINGBASIS, newValue = newValue.rawValue, app = app)
            setWantedDefaultPricingBasis(newValue)
        }

        fun collectionListFilterBarStatus(collectionType: CollectionType, filterItem: CollectionBarFilterItem): Boolean {
            // Defaults to true only for the Games filter item, so with nothing stored only games
            // are shown as selected in each collection type's filter bar.
            return boolValueFor(type = Type.COLLECTIONBARFILTERITEM, defValue = filterItem == CollectionBarFilterItem.Games, index = collectionType.rawValue, secondaryIndex = filterItem.rawValue)
        }

        fun setCollectionListFilterBarStatus(collectionType: CollectionType, filterItem: CollectionBarFilterItem, newValue: Boolean) {
            setBoolValueFor(type = Type.COLLECTIONBARFILTERITEM, newValue = newValue, index = collectionType.rawValue, secondaryIndex = filterItem.rawValue)
        }

        /**
         * An absent value reads as 0, which is System; the System fallback after fromValue covers
         * a stored int with no matching constant.
         */
        fun theme(): Theme = Theme.fromValue(intValueFor(type = Type.THEME) ?: 0) ?: Theme.System

        fun setTheme(newValue: Theme) =
            setIntValueFor(type = Type.THEME, newValue = newValue.rawValue)

        /**
         * With nothing stored, 0 maps to Classic; the Standard fallback applies only when
         * fromValue returns null for the stored int.
         */
        fun colorTheme(): ColorTheme = ColorTheme.fromValue(intValueFor(type = Type.COLORTHEME) ?: 0) ?: ColorTheme.Standard

        fun setColorTheme(newValue: ColorTheme) =
            setIntValueFor(type = Type.COLORTHEME, newValue = newValue.rawValue)

        /**
         * An absent value reads as 0, so the result is GameCount.
         */
        fun graphSortMethod(): GraphSortMethod = GraphSortMethod.fromValue(intValueFor(type = Type.GRAPHSORTMETHOD) ?: 0)!!

        fun setgraphSortMethod(newValue: GraphSortMethod) =
            setIntValueFor(type = Type.GRAPHSORTMETHOD, newValue = newValue.rawValue)

        /**
         * The collection type's rawValue is the key index, so each collection type keeps its own
         * sort method, defaulting to Name.
         */
        fun collectionSortMethod(collectionType: CollectionType): CollectionSortMethod = CollectionSortMethod.fromValue(
            intValueFor(type = Type.COLLECTIONSORTMETHOD, index = collectionType.rawValue) ?: 0
        )!!

        fun setCollectionSortMethod(collectionType: CollectionType, newValue: CollectionSortMethod) =
            setIntValueFor(type = Type.COLLECTIONSORTMETHOD, newValue = newValue.rawValue, index = collectionType.rawValue)

        /**
         * Per collection type; false until stored.
         */
        fun collectionShowValues(collectionType: CollectionType): Boolean =
            boolValueFor(type = Type.COLLECTIONSHOWVALUES, index = collectionType.rawValue)

        fun setCollectionShowValues(collectionType: CollectionType, newValue: Boolean) =
            setBoolValueFor(type = Type.COLLECTIONSHOWVALUES, newValue = newValue, index = collectionType.rawValue)

        /**
         * The feature's rawValue is the key index, so each feature flag has its own boolean, false
         * until stored.
         */
        fun userExperimentAvailable(feature: FeatureFlags.Feature): Boolean =
            boolValueFor(type = Type.USEREXPERIMENT, index = feature.rawValue)

        fun setUserExperimentAvailable(feature: FeatureFlags.Feature, newValue: Boolean) =
            setBoolValueFor(type = Type.USEREXPERIMENT, newValue = newValue, index = feature.rawValue)

        /**
         * Per collection type like the sort settings; false until set.
         */
        fun coverViewActive(collectionType: CollectionType): Boolean =
            boolValueFor(type = Type.COVERVIEWACTIVE, index = collectionType.rawValue)

        fun setCoverViewActive(collectionType: CollectionType, newValue: Boolean) =
            setBoolValueFor(type = Type.COVERVIEWACTIVE, newValue = newValue, index = collectionType.rawValue)

        /**
         * Per collection type; an absent key means ascending.
         */
        fun collectionSortDescending(collectionType: CollectionType): Boolean =
            boolValueFor(type = Type.COLLECTIONSORTDESCENDING, index = collectionType.rawValue)

        fun setCollectionSortDescending(collectionType: CollectionType, newValue: Boolean) =
            setBoolValueFor(type = Type.COLLECTIONSORTDESCENDING, newValue = newValue, index = collectionType.rawValue)

        /*
            MARK: - Salty migration
         */

        fun didMigrateToSaltyPrefs(): Boolean = boolValueFor(type = Type.DIDMIGRATETOSALTYPREFS)

        /**
         * Stored in the regular preferences file, since this type is not in the secure list.
         */
        fun setDidMigrateToSaltyPrefs(newValue: Boolean) = setBoolValueFor(type = Type.DIDMIGRATETOSALTYPREFS, newValue = newValue)

        // Copies the secure values from the old secure preferences (falling back to the current ones)
        fun migrateIfNeeded() {
            // Once the flag is true the method returns immediately, so the copy below runs only
            // until it has completed once.
            if (didMigrateToSaltyPrefs()) {
                return
            }

            for (type in arrayOf(
                Type.FREEBIE, Type.UNLOCKEDAPPS, Type.IOSMIGRATION
            )) {
                (stringValueFor(type = Type.FREEBIE, oldSecPrefs = true) ?: stringValueFor(type = Type.FREEBIE))?.let {
                    // The fallback secure store is read first and the current store only if it has
                    // nothing; setFreebieConsole then writes to the current secure store and
                    // updates the in-memory cache.
                    setFreebieConsole(it)
                }

                (stringArrayValueFor(type = Type.UNLOCKEDAPPS, oldSecPrefs = true) ?: stringArrayValueFor(type = Type.UNLOCKEDAPPS))?.let {
                    // Same fallback order as the freebie value; setUnlockedApps also removes
                    // duplicates before storing and caching.
                    setUnlockedApps(it)
                }

                // The flag counts as migrated when either store has it set to true, so a true
                // value is never lost by the copy.
                val didMigrateValue = boolValueFor(type = Type.IOSMIGRATION, oldSecPrefs = true) ||
                        boolValueFor(type = Type.IOSMIGRATION)
                setIOSMigration(didMigrateValue)
            }

            // Set only after the copy has run, so an exception before this line leaves the flag
            // false and the migration runs again on the next call.
            setDidMigrateToSaltyPrefs(true)
        }

        /*
            MARK: - Background updates
         */

        fun backgroundCounterAllGames(): Boolean =
            boolValueFor(type = Type.BACKGROUNDCOUNTERONALLGAMES)

        /**
         * Global boolean, false until set.
         */
        fun setBackgroundCounterAllGames(newValue: Boolean) =
            setBoolValueFor(type = Type.BACKGROUNDCOUNTERONALLGAMES, newValue = newValue)

        fun backgroundCounterGeneral(): Boolean =
            boolValueFor(type = Type.BACKGROUNDCOUNTERGENERAL)

        fun setBackgroundCounterGeneral(newValue: Boolean) =
            setBoolValueFor(type = Type.BACKGROUNDCOUNTERGENERAL, newValue = newValue)

        /*
            MARK: - Reference database
         */

        fun gameDetailPricingOnTop(): Boolean =
            boolValueFor(type = Type.GAMEDETAILPRICINGAUCTIONSONTOP)

        /**
         * Global boolean, false until set.
         */
        fun setGameDetailPricingOnTop(newValue: Boolean) =
            setBoolValueFor(type = Type.GAMEDETAILPRICINGAUCTIONSONTOP, newValue = newValue)

        fun gameQuantityShowAllRegions(): Boolean =
            boolValueFor(type = Type.GAMEQUANTITYSHOWALLREGIONS)

        fun setGameQuantityShowAllRegions(newValue: Boolean) =
            setBoolValueFor(type = Type.GAMEQUANTITYSHOWALLREGIONS, newValue = newValue)

        /**
         * Returns 0 when no region index has been stored.
         */
        fun gameQuantityRegionIndex(): Int =
            intValueFor(type = Type.GAMEQUANTITYREGIONINDEX) ?: 0

        fun setGameQuantityRegionIndex(newValue: Int) =
            setIntValueFor(type = Type.GAMEQUANTITYREGIONINDEX, newValue = newValue)

        /**
         * Stored per app; clearDidUpdateReferenceDB removes the key, which reads back as false.
         */
        fun didUpdateReferenceDB(app: CollectorApp): Boolean =
            boolValueFor(type = Type.DIDUPDATEREFDB, app = app)

        fun setDidUpdateReferenceDB(newValue: Boolean, app: CollectorApp) =
            setBoolValueFor(type = Type.DIDUPDATEREFDB, newValue = newValue, app = app)

        fun clearDidUpdateReferenceDB(app: CollectorApp) =
            removeValueFor(type = Type.DIDUPDATEREFDB, app = app)

        /**
         * Per-app date stored as epoch milliseconds; null until first set or after
         * clearLastPricingSyncDate.
         */
        fun lastPricingSyncDate(app: CollectorApp): Date? =
            dateValueFor(type = Type.PRICINGSYNCDATE, app = app)

        fun setLastPricingSyncDate(date: Date, app: CollectorApp) =
            setDateValueFor(type = Type.PRICINGSYNCDATE, newValue = date, app = app)

        fun clearLastPricingSyncDate(app: CollectorApp) =
            removeValueFor(type = Type.PRICINGSYNCDATE, app = app)

        fun lastContentUpdateDate(app: CollectorApp): Date? =
            dateValueFor(type = Type.LASTCONTENTUPDATEDATE, app = app)

        /**
         * Per app like the pricing sync date; clearLastContentUpdateDate makes the getter return
         * null again.
         */
        fun setLastContentUpdateDate(date: Date, app: CollectorApp) =
            setDateValueFor(type = Type.LASTCONTENTUPDATEDATE, newValue = date, app = app)

        fun clearLastContentUpdateDate(app: CollectorApp) =
            removeValueFor(type = Type.LASTCONTENTUPDATEDATE, app = app)

        /**
         * Returns null when nothing is stored and drops any entry that does not parse as an Int.
         */
        fun excludedLists(app: CollectorApp): List<Int>? = intArrayValueFor(type = Type.EXCLUDEDLISTS, app = app)

        fun setExcludedLists(ids: List<Int>, app: CollectorApp) = setIntArrayValueFor(type = Type.EXCLUDEDLISTS, newValues = ids, app = app)

        /**
         * Returns 0 when no content version has been stored for the app.
         */
        fun lastContentVersion(app: CollectorApp): Int = intValueFor(type = Type.DBCONTENTVERSION, app = app) ?: 0

        fun setLastContentVersion(newValue: Int, app: CollectorApp) =
            setIntValueFor(type = Type.DBCONTENTVERSION, newValue = newValue, app = app)

        /**
         * Null means no count has been stored, which callers can tell apart from a stored count of
         * 0.
         */
        fun lastTotalGameCount(app: CollectorApp): Int? = intValueFor(type = Type.LASTTOTALGAMECOUNT, app = app)

        fun setLastTotalGameCount(newValue: Int, app: CollectorApp) =
            setIntValueFor(type = Type.LASTTOTALGAMECOUNT, newValue = newValue, app = app)

        fun lastOwnedGameCount(app: CollectorApp): Int? = intValueFor(type = Type.LASTOWNEDGAMECOUNT, app = app)

        fun setLastOwnedGameCount(newValue: Int, app: CollectorApp) =
            setIntValueFor(type = Type.LASTOWNEDGAMECOUNT, newValue = newValue, app = app)

        /**
         * Read back through the float storage, so the value is only as precise as a Float.
         */
        fun lastTotalCollectionValue(app: CollectorApp): Double? = doubleValueFor(type = Type.LASTTOTALVALUE, app = app)

        fun setLastTotalCollectionValue(newValue: Double, app: CollectorApp) =
            setDoubleValueFor(type = Type.LASTTOTALVALUE, newValue = newValue, app = app)

        /**
         * Removes all three stored totals for the app, so each of their getters returns null
         * afterwards.
         */
        fun removeCollectionTotals(app: CollectorApp) {
            removeValueFor(type = Type.LASTOWNEDGAMECOUNT, app = app)
            removeValueFor(type = Type.LASTTOTALGAMECOUNT, app = app)
            removeValueFor(type = Type.LASTTOTALVALUE, app = app)
        }

        /*
            MARK: - User
         */

        fun lastSyncDate(app: CollectorApp, deviceId: String): Long? = longValueFor(type = Type.LASTSYNCDATE, typeId = deviceId, app = app)

        /**
         * The device id is the typeId, so each device gets its own last sync time per app.
         */
        fun setLastSyncDate(date: Long, app: CollectorApp, deviceId: String) =
            setLongValueFor(type = Type.LASTSYNCDATE, typeId = deviceId, newValue = date, app = app)

        /**
         * Global string, null until set or after clearSyncUser.
         */
        fun syncUser(): String? =
            stringValueFor(type = Type.SYNCUSER)

        fun setSyncUser(user: String) =
            setStringValueFor(type = Type.SYNCUSER, newValue = user)

        fun clearSyncUser() =
            removeValueFor(type = Type.SYNCUSER)

        fun syncHash(): String? =
            stringValueFor(type = Type.SYNCHASH)

        fun setSyncHash(hash: String) =
            setStringValueFor(type = Type.SYNCHASH, newValue = hash)

        fun clearSyncHash() =
            removeValueFor(type = Type.SYNCHASH)

        /**
         * Stored as a plain string and returned unparsed; null when absent.
         */
        fun expireSub(): String? =
            stringValueFor(type = Type.EXPIRESUB)

        fun setExpireSub(expireSub: String) =
            setStringValueFor(type = Type.EXPIRESUB, newValue = expireSub)

        fun clearExpireSub() =
            removeValueFor(type = Type.EXPIRESUB)

        /**
         * Null when no device id has been stored or after clearSyncDeviceId.
         */
        fun syncDeviceId(): String? =
            stringValueFor(type = Type.SYNCDEVICEID)

        fun setSyncDeviceId(id: String) =
            setStringValueFor(type = Type.SYNCDEVICEID, newValue = id)

        fun clearSyncDeviceId() =
            removeValueFor(type = Type.SYNCDEVICEID)

        fun syncRegisteredUserId(): String? =
            stringValueFor(type = Type.SYNCUSERID)

        fun setSyncRegisteredUserId(id: String) =
            setStringValueFor(type = Type.SYNCUSERID, newValue = id)

        fun clearSyncRegisteredUserId() =
            removeValueFor(type = Type.SYNCUSERID)

        fun nickName(): String? =
            stringValueFor(type = Type.NICKNAME)

        /**
         * Overwrites any earlier nickname; clearNickName makes the getter return null.
         */
        fun setNickName(nickName: String) =
            setStringValueFor(type = Type.NICKNAME, newValue = nickName)

        fun clearNickName() =
            removeValueFor(type = Type.NICKNAME)

        /*
            MARK: - Sync
         */

        fun syncDeletions(app: CollectorApp, contentType: SyncInput.ContentType): List<String>? = stringArrayValueFor(type = Type.SYNCDELETIONS, typeId = contentType.jsonRepresentation(), app = app)

        /**
         * The content type's JSON representation is the typeId, so deletions are queued in a
         * separate list for each content type and app; each call adds one entry to the end.
         */
        fun appendSyncDeletion(jsonContent: String, app: CollectorApp, contentType: SyncInput.ContentType) =
            appendStringArrayValueFor(type = Type.SYNCDELETIONS, typeId = contentType.jsonRepresentation(), appendValue = jsonContent, app = app)

        /**
         * Drops the whole queue for this content type and app, after which syncDeletions returns
         * null.
         */
        fun clearSyncDeletions(app: CollectorApp, contentType: SyncInput.ContentType) =
            removeValueFor(type = Type.SYNCDELETIONS, typeId = contentType.jsonRepresentation(), app = app)

        /**
         * The console string is the typeId, so each console has its own stored UUID.
         */
        fun customCollectionUUID(console: String): String? =
            stringValueFor(type = Type.CUSTOMCOLLECTIONUUID, typeId = console)

        fun setCustomCollectionUUID(console: String, uuid: String) =
            setStringValueFor(type = Type.CUSTOMCOLLECTIONUUID, typeId = console, newValue = uuid)

        /*
            MARK: - Cache
         */

        fun lastOpenedConsole(): String? =
            stringValueFor(type = Type.LASTOPENEDCONSOLE)

        /**
         * Holds the same id as lastOpenedConsole but is left alone by clearLastOpenedConsole.
         */
        fun lastOpenedConsoleNoReset(): String? =
            stringValueFor(type = Type.LASTOPENEDCONSOLENORESET)

        /**
         * Both keys are written on every call so that the no-reset copy always follows the latest
         * opened console.
         */
        fun setLastOpenedConsole(id: String) {
            setStringValueFor(type = Type.LASTOPENEDCONSOLE, newValue = id)
            setStringValueFor(type = Type.LASTOPENEDCONSOLENORESET, newValue = id)
        }

        /**
         * Only the resettable key is removed; lastOpenedConsoleNoReset keeps returning the last
         * id.
         */
        fun clearLastOpenedConsole() {
            removeValueFor(type = Type.LASTOPENEDCONSOLE)
        }

        /*
            MARK: - Secure
         */

        fun freebieConsole(): String? = GlobalSessionManager.preferencesCache.freebie ?: stringValueFor(type = Type.FREEBIE).also {
            // The stored value is cached after the read; if nothing is stored the cache stays null
            // and the next call reads the secure store again.
            GlobalSessionManager.preferencesCache.freebie = it
        }

        /**
         * The cache is updated before the write, so freebieConsole returns the new id at once.
         */
        fun setFreebieConsole(id: String) {
            GlobalSessionManager.preferencesCache.freebie = id
            setStringValueFor(type = Type.FREEBIE, newValue = id)
        }

        /**
         * A cached list wins; otherwise the stored list is read and cached, and an absent key
         * gives an empty list without caching anything.
         */
        fun unlockedApps(): List<String> = GlobalSessionManager.preferencesCache.unlockedApps ?: stringArrayValueFor(type = Type.UNLOCKEDAPPS).also {
            GlobalSessionManager.preferencesCache.unlockedApps = it
        } ?: emptyList()

        fun setUnlockedApps(identifiers: List<String>) {
            // Duplicates are removed from both the cached and the stored list, so both hold the
            // same deduplicated order.
            GlobalSessionManager.preferencesCache.unlockedApps = identifiers.distinct()
            setStringArrayValueFor(Type.UNLOCKEDAPPS, newValues = identifiers.distinct())
        }

        /**
         * Read from the current secure store, which migrateIfNeeded fills from the fallback store.
         */
        fun iosMigration(): Boolean =
            boolValueFor(type = Type.IOSMIGRATION)

        fun setIOSMigration(newValue: Boolean) =
            setBoolValueFor(type = Type.IOSMIGRATION, newValue = newValue)

        /**
         * Global boolean kept in the regular file, false until set.
         */
        fun wasSubscriptionActive(): Boolean =
            boolValueFor(type = Type.WASSUBSCRIPTIONACTIVE)

        fun setWasSubscriptionActive(newValue: Boolean) =
            setBoolValueFor(type = Type.WASSUBSCRIPTIONACTIVE, newValue = newValue)

        /**
         * False until set.
         */
        fun subscriptionBaseCheck(): Boolean =
            boolValueFor(type = Type.BASECHECK)

        fun setSubscriptionBaseCheck(newValue: Boolean) =
            setBoolValueFor(type = Type.BASECHECK, newValue = newValue)

        /*
            MARK: - Coach Marks
         */

        fun didShowCoachMarkBackToOverview(): Boolean =
            boolValueFor(type = Type.COACHMARKBACKTOOVERVIEW)

        /**
         * Global boolean, false until set.
         */
        fun setDidShowCoachMarkBackToOverview(newValue: Boolean) =
            setBoolValueFor(type = Type.COACHMARKBACKTOOVERVIEW, newValue = newValue)

        /*
            MARK: - Overview
         */

        fun overviewSortingMode(): OverviewSortActivityViewModel.SortMode =
            OverviewSortActivityViewModel.SortMode.fromValue(intValueFor(type = Type.OVERVIEWSORTINGMODE) ?: 0) ?: OverviewSortActivityViewModel.SortMode.Name

        /**
         * Stored by rawValue; overviewSortingMode maps an absent value through 0 and falls back to
         * Name when fromValue returns null.
         */
        fun setOverviewSortingMode(newValue: OverviewSortActivityViewModel.SortMode) =
            setIntValueFor(type = Type.OVERVIEWSORTINGMODE, newValue = newValue.rawValue)

        fun overviewHidePurchasableConsoles(): Boolean =
            boolValueFor(type = Type.OVERVIEWHIDEPURCHASABLECONSOLES)

        /**
         * Global booleans that default to false.
         */
        fun setOverviewHidePurchasableConsoles(newValue: Boolean) =
            setBoolValueFor(type = Type.OVERVIEWHIDEPURCHASABLECONSOLES, newValue = newValue)

        fun overviewHideAvailableForDownload(): Boolean =
            boolValueFor(type = Type.OVERVIEWHIDEAVAILABLEFORDOWNLOAD)

        fun setOverviewHideAvailableForDownload(newValue: Boolean) =
            setBoolValueFor(type = Type.OVERVIEWHIDEAVAILABLEFORDOWNLOAD, newValue = newValue)

        /**
         * Per app; null means no attempt count has been stored yet, as distinct from 0 attempts
         * remaining.
         */
        fun remainingCoverDownloadAttempts(app: CollectorApp): Int? =
            intValueFor(type = Type.COVERDOWNLOADATTEMPTS, app = app)

        fun setRemainingCoverDownloadAttempts(newValue: Int, app: CollectorApp) =
            setIntValueFor(type = Type.COVERDOWNLOADATTEMPTS, newValue = newValue, app = app)

        /**
         * Per-app flag, false until set.
         */
        fun redownloadCovers(app: CollectorApp): Boolean =
            boolValueFor(type = Type.REDOWNLOADCOVERS, app = app)

        fun setRedownloadCovers(newValue: Boolean, app: CollectorApp) =
            setBoolValueFor(type = Type.REDOWNLOADCOVERS, newValue = newValue, app = app)

        /**
         * A message can be read once: the getter removes it after reading, so the next call
         * returns null until setStartupMessage stores a new one.
         */
        fun startupMessage(): String? {
            val message = stringValueFor(type = Type.STARTUPMESSAGE)
            // Removal happens after the read, so the value read before it is still returned.
            removeValueFor(Type.STARTUPMESSAGE)

            return message
        }

        fun setStartupMessage(newValue: String) =
            setStringValueFor(type = Type.STARTUPMESSAGE, newValue = newValue)

        /**
         * Both high-resolution cover flags are per app and false until set.
         */
        fun requestedHiResCovers(app: CollectorApp): Boolean =
            boolValueFor(type = Type.REQUESTEDHIGHRESCOVERS, app = app)

        fun setRequestedHiResCovers(newValue: Boolean, app: CollectorApp) =
            setBoolValueFor(type = Type.REQUESTEDHIGHRESCOVERS, newValue = newValue, app = app)

        fun hasHiResCovers(app: CollectorApp): Boolean =
            boolValueFor(type = Type.HASHIGHRESCOVERS, app = app)

        fun setHasHiResCovers(newValue: Boolean, app: CollectorApp) =
            setBoolValueFor(type = Type.HASHIGHRESCOVERS, newValue = newValue, app = app)

        /**
         * Returns null when no favorites have been stored; an empty stored list reads back as a
         * list holding one empty string.
         */
        fun overviewFavorites(): List<String>? =
            stringArrayValueFor(type = Type.OVERVIEWFAVORITES)

        fun setOverviewFavorites(newValues: List<String>) =
            setStringArrayValueFor(type = Type.OVERVIEWFAVORITES, newValues = newValues)

        /**
         * After this the getter returns null, which callers can tell apart from an empty stored
         * list.
         */
        fun clearOverviewWidgets() =
            removeValueFor(type = Type.OVERVIEWWIDGETS)

        fun overviewWidgets(): List<String>? =
            stringArrayValueFor(type = Type.OVERVIEWWIDGETS)

        fun setOverviewWidgets(newValues: List<String>) =
            setStringArrayValueFor(type = Type.OVERVIEWWIDGETS, newValues = newValues)

        // Stores the current version and reports whether it differs from the last stored one
        fun didUpdateApp(): Boolean = stringValueFor(type = Type.LASTAPPVERSION).also {
            // The stored version is read first and the current version is written inside also, so
            // the comparison sees the previous value: true on first launch (null) or after a
            // version change, and false on any later call in the same run.
            setStringValueFor(type = Type.LASTAPPVERSION, newValue = "1.3.52")
        } != "1.3.52"

        fun didPerformMarketCheck(): Boolean =
            boolValueFor(type = Type.DIDPERFORMMARKETCHECK)

        /**
         * Global boolean, false until set.
         */
        fun setDidPerformMarketCheck(newValue: Boolean) =
            setBoolValueFor(type = Type.DIDPERFORMMARKETCHECK, newValue = newValue)

        fun didPerformAuctionWatchCheck(): Boolean =
            boolValueFor(type = Type.DIDPERFORMAUCTIONWATCHCHECK)

        fun setDidPerformAuctionWatchCheck(newValue: Boolean) =
            setBoolValueFor(type = Type.DIDPERFORMAUCTIONWATCHCHECK, newValue = newValue)

        /**
         * Stored as an int list; entries that do not parse are dropped and null means nothing
         * stored.
         */
        fun quickAddToggleIdentifiers(): List<Int>? =
            intArrayValueFor(type = Type.QUICKADDTOGGLE)

        fun setQuickAddToggleIdentifiers(newValues: List<Int>) =
            setIntArrayValueFor(type = Type.QUICKADDTOGGLE, newValues = newValues)

        /**
         * Null until setLastBarcodeDataDate has stored a date.
         */
        fun lastBarcodeDataDate(): Date? =
            dateValueFor(type = Type.BARCODEUPDATEDATE)

        fun setLastBarcodeDataDate(date: Date) =
            setDateValueFor(type = Type.BARCODEUPDATEDATE, newValue = date)

        /*
            MARK: - Auction Watch
         */

        fun auctionWatchNotification(): AuctionWatchNotification? =
            intValueFor(type = Type.AUCTIONWATCHNOTIFICATION)?.let {
                // Null when nothing is stored, and also when the stored int has no matching
                // constant if fromValue returns null for it.
                AuctionWatchNotification.fromValue(it)
            }

        /**
         * The analytics event is logged on every call, even when the stored value does not change.
         */
        fun setAuctionWatchNotification(newValue: AuctionWatchNotification) {
            when(newValue) {
                AuctionWatchNotification.Never -> Analytics.Event.AuctionWatchDisable.log()
                AuctionWatchNotification.Daily, AuctionWatchNotification.Weekly -> Analytics.Event.AuctionWatchEnable.log()
            }

            // Stored after logging; auctionWatchNotification reads this rawValue back.
            setIntValueFor(type = Type.AUCTIONWATCHNOTIFICATION, newValue = newValue.rawValue)
        }

        /**
         * Returns 0 when no viewed timestamp has been stored.
         */
        fun lastAuctionWatchViewedTimestamp(): Int =
            intValueFor(type = Type.AUCTIONWATCHVIEWEDTIMESTAMP) ?: 0

        fun setLastAuctionWatchViewedTimestamp(newValue: Int) =
            setIntValueFor(type = Type.AUCTIONWATCHVIEWEDTIMESTAMP, newValue = newValue)

        /**
         * Unlike the viewed timestamp this one stays null when absent.
         */
        fun lastAuctionWatchNotificationTimestamp(): Int? =
            intValueFor(type = Type.AUCTIONWATCHNOTIFICATIONTIMESTAMP)

        fun setLastAuctionWatchNotificationTimestamp(newValue: Int) =
            setIntValueFor(type = Type.AUCTIONWATCHNOTIFICATIONTIMESTAMP, newValue = newValue)

        /**
         * Returns 0 when nothing has been stored.
         */
        fun auctionWatchAuctionsSinceLastViewed(): Int =
            intValueFor(type = Type.AUCTIONWATCHNAUCTIONSSINCELASTVIEWED) ?: 0

        fun setAuctionWatchAuctionsSinceLastViewed(newValue: Int) =
            setIntValueFor(type = Type.AUCTIONWATCHNAUCTIONSSINCELASTVIEWED, newValue = newValue)

        fun auctionWatchLastCheckedDate(): Date? =
            dateValueFor(type = Type.AUCTIONWATCHLASTCHECKEDDATE)

        /**
         * Stored as epoch milliseconds; auctionWatchLastCheckedDate returns null until first set.
         */
        fun setAuctionWatchLastCheckedDate(date: Date) =
            setDateValueFor(type = Type.AUCTIONWATCHLASTCHECKEDDATE, newValue = date)

        /*
            MARK: - Changelog
         */

        fun didShowWelcomeMessage(): Boolean =
            boolValueFor(type = Type.DIDSHOWWELCOMEMESSAGE)

        /**
         * Global boolean, false until set.
         */
        fun setDidShowWelcomeMessage(newValue: Boolean) =
            setBoolValueFor(type = Type.DIDSHOWWELCOMEMESSAGE, newValue = newValue)

        /*
            MARK: - Console list
         */

        fun hideListSuggestions(): Boolean =
            boolValueFor(type = Type.HIDELISTSUGGESTIONS)

        /**
         * Global boolean, false until set.
         */
        fun setHideListSuggestions(newValue: Boolean) =
            setBoolValueFor(type = Type.HIDELISTSUGGESTIONS, newValue = newValue)

        /*
            MARK: - Widgets
         */

        fun setLastSelectedTab(screenType: CollectorContainerActivity.ScreenType) {
            // The screen type's rawValue is stored; lastSelectedTab turns it back into a
            // ScreenType.
            setIntValueFor(type = Type.LASTSELECTEDTAB, newValue = screenType.rawValue)
        }

        /**
         * An absent value reads as 0 and falls back to ALLGAMES when fromValue returns null.
         */
        fun lastSelectedTab(): CollectorContainerActivity.ScreenType = CollectorContainerActivity.ScreenType.fromValue(intValueFor(type = Type.LASTSELECTEDTAB) ?: 0) ?: CollectorContainerActivity.ScreenType.ALLGAMES

        /**
         * The widget identifier is the key index, so each widget has its own minimized flag;
         * clearing it makes the getter return false.
         */
        fun clearOverviewWidgetMinimized(identifier: Int) = removeValueFor(type = Type.OVERVIEWWIDGETMINIMIZED, index = identifier)

        fun overviewWidgetMinimized(identifier: Int): Boolean = boolValueFor(type = Type.OVERVIEWWIDGETMINIMIZED, index = identifier)

        fun setOverviewWidgetMinimized(identifier: Int, minimized: Boolean) =
            setBoolValueFor(type = Type.OVERVIEWWIDGETMINIMIZED, newValue = minimized, index = identifier)

        /**
         * Each widget is tracked by its rawValue as the key index; after clearing, widgetSeen
         * returns false again.
         */
        fun clearWidgetSeen(rawValue: Int) = removeValueFor(type = Type.OVERVIEWWIDGETSEEN, index = rawValue)

        fun widgetSeen(rawValue: Int): Boolean = boolValueFor(type = Type.OVERVIEWWIDGETSEEN, index = rawValue)

        /**
         * newValue defaults to true, so calling it with just the rawValue marks the widget as
         * seen.
         */
        fun setWidgetSeen(rawValue: Int, newValue: Boolean = true) =
            setBoolValueFor(type = Type.OVERVIEWWIDGETSEEN, newValue = newValue, index = rawValue)

        /*
            MARK: - Global unlocks
         */

        fun clearGlobalUnlockActive() = removeValueFor(type = Type.GLOBALUNLOCKACTIVE)

        /**
         * False until set and again after clearGlobalUnlockActive removes the key.
         */
        fun globalUnlockActive(): Boolean = boolValueFor(Type.GLOBALUNLOCKACTIVE)

        /**
         * Global boolean stored in the regular file.
         */
        fun setGlobalUnlockActive(active: Boolean) =
            setBoolValueFor(type = Type.GLOBALUNLOCKACTIVE, newValue = active)
    }
}
