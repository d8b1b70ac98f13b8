/*
 * Lists the purchasable bundles and, for each, its store product id, a short tag and the
 * CollectorAppType values it unlocks. bundlesFor answers which bundles to offer for one app type.
 * It keeps the bundles whose list contains that type and that canPurchaseBundle allows. That check
 * reads the migration preference and the purchase validator on every call, so results change as
 * purchases are made.
 */
package org.sydevio.retrogamecollector.model

import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.datasource.PurchaseValidator
import org.sydevio.retrogamecollector.model.CollectorAppType.*

enum class BundleType {
    Red,
    Blue,
    Full,
    FullDiscount;

    // Product id is the shared prefix plus a per-bundle suffix, e.g. Full gives
    // "org.sydevio.retrogamecollector.fullbundle".
    fun sku(): String = "org.sydevio.retrogamecollector." + when (this) {
        Full -> "fullbundle"
        FullDiscount -> "fullbundlediscount"
        Red -> "redbundle"
        Blue -> "bluebundle"
    }

    // Uppercase tag kept separate from sku; both `when` blocks are exhaustive, so a new constant
    // needs a branch in each.
    fun identifier(): String = when (this) {
        Full -> "FULL"
        FullDiscount -> "FULLDISCOUNT"
        Red -> "RED"
        Blue -> "BLUE"
    }

    // Both full variants share the same included list and differ only in when they are offered.
    val isFullBundle get() = this == Full || this == FullDiscount

    // The full bundle is only offered at full price to users who own no bundle yet
    private fun canPurchaseBundle(): Boolean {
        val didDoIosMigration = Preferences.iosMigration()
        // A completed iOS migration counts as owning a bundle, and the `||` skips the
        // PurchaseValidator query in that case.
        val didPurchaseBundles = didDoIosMigration || PurchaseValidator.anyBundlePurchased()
        return when(this) {
            // For one purchase state exactly one of Full and FullDiscount passes, so an offer
            // never lists both.
            Full -> !didPurchaseBundles
            FullDiscount -> didPurchaseBundles
            Red, Blue -> true
        }
    }

    // The full list contains every Red and Blue entry, and GW is in both Red and Blue, so
    // bundlesFor(GW) yields Red, Blue and one full variant.
    fun includedAppTypes(): List<CollectorAppType> = when (this) {
        Red -> listOf(
            DS,
            GBA,
            GB_GBC,
            GC,
            GW,
            N64,
            NES,
            SNES,
            SFAM,
            VB,
            WII,
            WIIU,
            N3DS,
            AMI,
            AMICARD,
            NP,
            FAM,
            NSWITCH,
            FDS,
            N64JP,
        )
        Blue -> listOf(
            S32X,
            DC,
            DCJP,
            GEN,
            GG,
            GW,
            SATURN,
            SCD,
            SMS,
            MDJP,
            PICO,
            PICOJP,
            SATJP,
        )
        Full, FullDiscount -> listOf(
            A2600,
            S32X,
            DC,
            DCJP,
            DS,
            GBA,
            GB_GBC,
            GC,
            GEN,
            GG,
            GW,
            N64,
            NES,
            PS1,
            PS1JP,
            PS2,
            PS2JP,
            PS3,
            PS3JP,
            PS4,
            PS5,
            SATURN,
            SCD,
            SMS,
            SNES,
            SFAM,
            TG16,
            PCE,
            VB,
            WII,
            XBX,
            P3DO,
            IV,
            CV,
            PSP,
            JAG,
            VC,
            XBX360,
            XBXONE,
            A5200,
            A7800,
            WIIU,
            LYNX,
            OD2,
            NEOGEO,
            NEOGEOCD,
            NEOGEOP,
            N3DS,
            AMI,
            AMICARD,
            VITA,
            NP,
            CDI,
            FAM,
            NSWITCH,
            FAIRC,
            MDJP,
            NGAGE,
            FDS,
            ASTRO,
            PICO,
            PICOJP,
            AT8,
            SATJP,
            N64JP,
            GCOM,
            PCFX,
            EVER,
            NEOGEOMVS,
            NEOGEOJP,
            WSWAN,
            WSWANC,
            TIGLCD,
            C64,
            MIVI,
            TI99,
        )
    }

    companion object {
        /**
         * The result keeps declaration order. For example, GEN with nothing bought gives [Blue,
         * Full] and after a purchase gives [Blue, FullDiscount]. DUMMY skips the purchase check,
         * and a type in no list gives an empty list.
         */
        fun bundlesFor(appType: CollectorAppType): List<BundleType>  = when (appType) {
            CollectorAppType.DUMMY -> listOf(Full)
            else -> values().filter { it.includedAppTypes().contains(appType) && it.canPurchaseBundle() }
        }
    }
}
