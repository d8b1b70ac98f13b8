/*
 * Lists every supported collection type and maps each one to fixed flags and a package-style sku.
 * CollectorApp.from reads builtIn() and sku() when it builds an app. CollectorAppSettings.from and
 * the `when` blocks here have no else branch, so each new constant must be added to all of them
 * before the code compiles.
 */
package org.sydevio.retrogamecollector.model

/**
 * The constants are not in alphabetical order. Code that depends on ordinal or on the order of
 * values() would change if they were reordered, and new constants have been added at the end, just
 * before DUMMY.
 */
enum class CollectorAppType {
    A2600,
    AT8,
    S32X,
    DC,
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
    PS3,
    PS4,
    PS5,
    SATURN,
    SCD,
    SMS,
    SNES,
    SFAM,
    TG16,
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
    A5200,
    A7800,
    WIIU,
    LYNX,
    OD2,
    NEOGEO,
    NEOGEOCD,
    NEOGEOP,
    N3DS,
    VITA,
    NP,
    CDI,
    FAM,
    NSWITCH,
    XBXONE,
    FAIRC,
    MDJP,
    NGAGE,
    FDS,
    PCE,
    PICO,
    PICOJP,
    ASTRO,
    SATJP,
    AMI,
    N64JP,
    GCOM,
    PCFX,
    EVER,
    DCJP,
    NEOGEOMVS,
    NEOGEOJP,
    AMICARD,
    WSWAN,
    WSWANC,
    TIGLCD,
    C64,
    MIVI,
    TI99,
    PS2JP,
    PS3JP,
    DUMMY;

    /**
     * Only AMI and AMICARD are free, and the list is rebuilt on each call.
     */
    fun isFree(): Boolean {
        return listOf(AMI, AMICARD).contains(this)
    }

    /**
     * Every constant currently maps to false. Listing each one without an else branch forces a
     * decision to be made here when a constant is added.
     */
    fun builtIn(): Boolean {
        return when (this) {
            S32X -> false
            VB -> false
            A2600 -> false
            DC -> false
            DCJP -> false
            DS -> false
            GBA -> false
            GB_GBC -> false
            GC -> false
            GEN -> false
            MDJP -> false
            GG -> false
            GW -> false
            N64 -> false
            NES -> false
            PS1 -> false
            PS1JP -> false
            PS2 -> false
            PS3 -> false
            PS4 -> false
            PS5 -> false
            SATURN -> false
            SCD -> false
            SMS -> false
            SNES -> false
            SFAM -> false
            TG16 -> false
            PCE -> false
            WII -> false
            XBX -> false
            P3DO -> false
            IV -> false
            CV -> false
            PSP -> false
            JAG -> false
            VC -> false
            XBX360 -> false
            XBXONE -> false
            A5200 -> false
            A7800 -> false
            WIIU -> false
            LYNX -> false
            OD2 -> false
            NEOGEO -> false
            NEOGEOCD -> false
            NEOGEOP -> false
            N3DS -> false
            VITA -> false
            NP -> false
            DUMMY -> false
            CDI -> false
            FAM -> false
            NSWITCH -> false
            FAIRC -> false
            NGAGE -> false
            FDS -> false
            ASTRO -> false
            PICO -> false
            PICOJP -> false
            AT8 -> false
            SATJP -> false
            AMI -> false
            GCOM -> false
            N64JP -> false
            PCFX -> false
            EVER -> false
            NEOGEOMVS -> false
            NEOGEOJP -> false
            AMICARD -> false
            WSWAN -> false
            WSWANC -> false
            TIGLCD -> false
            C64 -> false
            MIVI -> false
            TI99 -> false
            PS2JP -> false
            PS3JP -> false
        }
    }

    /**
     * Prefixes the short code with the package name, e.g. P3DO gives
     * "org.sydevio.retrogamecollector.3do" and NSWITCH gives
     * "org.sydevio.retrogamecollector.switch". Codes do not always follow the constant name
     * (P3DO, N3DS, NSWITCH, A2600, A5200), so read them from this table rather than deriving them
     * from the name.
     */
    fun sku(): String {
        // DUMMY, AMI and AMICARD map to an empty code.
        val s = when (this) {
            S32X -> "32x"
            VB -> "vb"
            A2600 -> "2600"
            DC -> "dc"
            DCJP -> "dcjp"
            DS -> "ds"
            GBA -> "gba"
            GB_GBC -> "gb_gbc"
            GC -> "gc"
            GEN -> "gen"
            MDJP -> "mdjp"
            GG -> "gg"
            GW -> "gw"
            N64 -> "n64"
            NES -> "nes"
            PS1 -> "ps1"
            PS1JP -> "ps1jp"
            PS2 -> "ps2"
            PS3 -> "ps3"
            PS4 -> "ps4"
            PS5 -> "ps5"
            SATURN -> "saturn"
            SCD -> "scd"
            SMS -> "sms"
            SNES -> "snes"
            SFAM -> "sfam"
            TG16 -> "tg16"
            PCE -> "pce"
            WII -> "wii"
            XBX -> "xbx"
            P3DO -> "3do"
            IV -> "iv"
            CV -> "cv"
            PSP -> "psp"
            JAG -> "jag"
            VC -> "vc"
            XBX360 -> "xbx360"
            XBXONE -> "xbxone"
            A5200 -> "5200"
            A7800 -> "7800"
            WIIU -> "wiiu"
            LYNX -> "lynx"
            OD2 -> "od2"
            NEOGEO -> "neogeo"
            NEOGEOCD -> "neogeocd"
            NEOGEOP -> "neogeop"
            N3DS -> "3ds"
            VITA -> "vita"
            NP -> "np"
            DUMMY -> ""
            CDI -> "cdi"
            FAM -> "fam"
            NSWITCH -> "switch"
            FAIRC -> "fairc"
            NGAGE -> "ngage"
            FDS -> "fds"
            ASTRO -> "astro"
            PICO -> "pico"
            PICOJP -> "picojp"
            AT8 -> "at8"
            SATJP -> "satjp"
            AMI -> ""
            GCOM -> "gcom"
            N64JP -> "n64jp"
            PCFX -> "pcfx"
            EVER -> "ever"
            NEOGEOMVS -> "neogeomvs"
            NEOGEOJP -> "neogeojp"
            AMICARD -> ""
            WSWAN -> "wswan"
            WSWANC -> "wswanc"
            TIGLCD -> "tiglcd"
            C64 -> "c64"
            MIVI -> "mivi"
            TI99 -> "ti99"
            PS2JP -> "ps2jp"
            PS3JP -> "ps3jp"
        }
        // For the three constants with an empty code, the result is the package prefix ending in a
        // bare dot.
        return "org.sydevio.retrogamecollector.$s"
    }

}
