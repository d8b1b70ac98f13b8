/*
 * Maps a content version number and a collector platform to a list of integer ids, using two
 * lookup tables written as chains of if-checks: one standard table and one named PAL. Each chain
 * compares the exact version and platform pair and returns the list on the first match. When
 * nothing matches, it falls through to an empty list. Neither function keeps any state, so they
 * can be called in any order. The two tables share some pairs but differ in others, so which
 * function a caller picks decides which ids come back.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.model.CollectorAppType

class ContentUpdateHandlerDatasource {
    /**
     * Both lookups live in the companion object, so callers use them on the class itself without
     * creating an instance.
     */
    companion object {
        // Cover ids to refresh for a given content version and platform
        fun updatedCovers(contentVer: Int, appType: CollectorAppType): List<Int> {
            // A match needs both the version and the platform to be equal; a version alone, or a
            // version inside a range, never matches. For example, version 46 with PS2 gets an
            // empty list here, because PS2 is only listed at 45, 47, 48 and 51. A caller that
            // wants the ids for several versions has to ask for each version separately.
            if (contentVer == 45 && appType == CollectorAppType.PS2)
                return listOf(416)
            if (contentVer == 47 && appType == CollectorAppType.PS3)
                return listOf(457)
            if (contentVer == 8 && appType == CollectorAppType.WIIU)
                return listOf(279)
            if (contentVer == 96 && appType == CollectorAppType.NES)
                return listOf(465)
            if (contentVer == 97 && appType == CollectorAppType.NES)
                return listOf(972)
            if (contentVer == 3 && appType == CollectorAppType.GG)
                return listOf(240)
            // The same version number can appear under several platforms. Version 3 is listed for
            // GG, NSWITCH, SATJP and XBXONE, each with its own list, so only the platform check
            // separates them.
            if (contentVer == 3 && appType == CollectorAppType.NSWITCH)
                return listOf(423, 874)
            if (contentVer == 68 && appType == CollectorAppType.GEN)
                return listOf(348)
            if (contentVer == 20 && appType == CollectorAppType.PS1)
                return listOf(1600)
            if (contentVer == 2 && appType == CollectorAppType.XBXONE)
                return listOf(312)
            if (contentVer == 13 && appType == CollectorAppType.WII)
                return listOf(107)
            if (contentVer == 70 && appType == CollectorAppType.GC)
                // One pair can return several ids. Version 70 on GC yields five, 150 through 154,
                // in the listed order.
                return listOf(150, 151, 152, 153, 154)
            if (contentVer == 4 && appType == CollectorAppType.NSWITCH)
                return listOf(1494)
            if (contentVer == 48 && appType == CollectorAppType.PS3)
                return listOf(1288)
            if (contentVer == 31 && appType == CollectorAppType.GBA)
                return listOf(738, 457)
            if (contentVer == 49 && appType == CollectorAppType.PS3)
                return listOf(1283, 63)
            if (contentVer == 49 && appType == CollectorAppType.PS4)
                return listOf(740)
            if (contentVer == 47 && appType == CollectorAppType.PS2)
                return listOf(1218)
            if (contentVer == 7 && appType == CollectorAppType.NSWITCH)
                return listOf(1135)
            if (contentVer == 71 && appType == CollectorAppType.GC)
                return listOf(958, 948, 953, 971)
            if (contentVer == 48 && appType == CollectorAppType.PS2)
                return listOf(3109)
            if (contentVer == 50 && appType == CollectorAppType.PS4)
                return listOf(2567)
            if (contentVer == 51 && appType == CollectorAppType.PS4)
                return listOf(1195, 2417)
            if (contentVer == 50 && appType == CollectorAppType.PS3)
                return listOf(2246)
            if (contentVer == 52 && appType == CollectorAppType.PS4)
                return listOf(3165, 2828)
            if (contentVer == 10 && appType == CollectorAppType.PSP)
                return listOf(909)
            if (contentVer == 51 && appType == CollectorAppType.PS3)
                return listOf(1967)
            if (contentVer == 72 && appType == CollectorAppType.GC)
                return listOf(550)
            if (contentVer == 21 && appType == CollectorAppType.PS1)
                return listOf(763)
            if (contentVer == 3 && appType == CollectorAppType.SATJP)
                return listOf(1147, 19)
            if (contentVer == 3 && appType == CollectorAppType.SATJP)
                return listOf(19)
            if (contentVer == 32 && appType == CollectorAppType.GBA)
                return listOf(660)
            if (contentVer == 3 && appType == CollectorAppType.XBXONE)
                // This is the longest list, eight ids, for version 3 on XBXONE. The PAL table
                // returns the same eight for the same pair.
                return listOf(2024, 2041, 2028, 2042, 2029, 2043, 2030, 2044)
            if (contentVer == 8 && appType == CollectorAppType.NSWITCH)
                return listOf(1663, 1658)
            if (contentVer == 2 && appType == CollectorAppType.DCJP)
                return listOf(255)
            if (contentVer == 53 && appType == CollectorAppType.PS4)
                return listOf(40)
            if (contentVer == 73 && appType == CollectorAppType.GC)
                return listOf(888)
            if (contentVer == 52 && appType == CollectorAppType.SATURN)
                return listOf(338)
            if (contentVer == 5 && appType == CollectorAppType.VITA)
                return listOf(437)
            if (contentVer == 9 && appType == CollectorAppType.NSWITCH)
                return listOf(1752)
            if (contentVer == 2 && appType == CollectorAppType.PS5)
                return listOf(227)
            // Different pairs can return the same id. 550 comes back for GC at both version 72 and
            // version 74, and 2246 comes back for PS3 at both 50 and 53.
            if (contentVer == 74 && appType == CollectorAppType.GC)
                return listOf(550)
            if (contentVer == 53 && appType == CollectorAppType.PS3)
                return listOf(2246)
            if (contentVer == 79 && appType == CollectorAppType.SNES)
                return listOf(641)
            if (contentVer == 75 && appType == CollectorAppType.GC)
                return listOf(520)
            if (contentVer == 54 && appType == CollectorAppType.PS4)
                return listOf(437)
            if (contentVer == 51 && appType == CollectorAppType.PS2)
                return listOf(173)

            // This is reached when no pair matched, including for any platform that is not listed
            // at all. The result is an empty list rather than null, so callers can iterate it
            // without a check.
            return listOf()
        }

        /**
         * Works the same way as updatedCovers but over a separate table, so a pair found in one
         * function may be missing from the other. For example, version 3 with NSWITCH gives 423
         * and 874 in updatedCovers but an empty list here. Version 2 with NSWITCH gives 423 here
         * but an empty list there.
         */
        fun updatedCoversPAL(contentVer: Int, appType: CollectorAppType): List<Int> {
            if (contentVer == 8 && appType == CollectorAppType.WIIU)
                return listOf(279)
            if (contentVer == 3 && appType == CollectorAppType.GG)
                return listOf(240)
            if (contentVer == 2 && appType == CollectorAppType.NSWITCH)
                return listOf(423)
            // PS2 is listed here at 46, 49, 50 and 51, and only 51 also appears for PS2 in the
            // standard table. An entry added to one table does not carry over to the other.
            if (contentVer == 46 && appType == CollectorAppType.PS2)
                return listOf(692)
            if (contentVer == 20 && appType == CollectorAppType.PS1)
                return listOf(1600)
            if (contentVer == 70 && appType == CollectorAppType.GC)
                return listOf(150, 151, 152, 153, 154)
            if (contentVer == 4 && appType == CollectorAppType.NSWITCH)
                return listOf(1494)
            if (contentVer == 48 && appType == CollectorAppType.PS4)
                return listOf(2257)
            if (contentVer == 31 && appType == CollectorAppType.GBA)
                return listOf(738, 457)
            if (contentVer == 49 && appType == CollectorAppType.PS4)
                return listOf(740)
            if (contentVer == 6 && appType == CollectorAppType.NSWITCH)
                return listOf(1142)
            if (contentVer == 7 && appType == CollectorAppType.NSWITCH)
                return listOf(1135)
            if (contentVer == 71 && appType == CollectorAppType.GC)
                return listOf(958, 948, 953, 971)
            if (contentVer == 3 && appType == CollectorAppType.N3DS)
                return listOf(164)
            if (contentVer == 51 && appType == CollectorAppType.PS4)
                return listOf(1195, 2417)
            if (contentVer == 49 && appType == CollectorAppType.PS2)
                return listOf(1422, 1423)
            if (contentVer == 50 && appType == CollectorAppType.PS3)
                return listOf(2246)
            if (contentVer == 52 && appType == CollectorAppType.PS4)
                return listOf(3165)
            if (contentVer == 72 && appType == CollectorAppType.GC)
                return listOf(550)
            if (contentVer == 3 && appType == CollectorAppType.XBXONE)
                return listOf(2024, 2041, 2028, 2042, 2029, 2043, 2030, 2044)
            if (contentVer == 52 && appType == CollectorAppType.PS3)
                return listOf(1197, 2239)
            if (contentVer == 51 && appType == CollectorAppType.SATURN)
                return listOf(335, 337)
            if (contentVer == 66 && appType == CollectorAppType.GB_GBC)
                return listOf(1063)
            if (contentVer == 50 && appType == CollectorAppType.PS2)
                return listOf(1372)
            if (contentVer == 53 && appType == CollectorAppType.PS4)
                return listOf(40)
            // The same id can sit under different version numbers in the two tables: 888 for GC is
            // at version 37 here but at version 73 in updatedCovers.
            if (contentVer == 37 && appType == CollectorAppType.GC)
                return listOf(888)
            if (contentVer == 28 && appType == CollectorAppType.DS)
                return listOf(1512)
            if (contentVer == 5 && appType == CollectorAppType.VITA)
                return listOf(437)
            if (contentVer == 53 && appType == CollectorAppType.PS3)
                return listOf(2246)
            if (contentVer == 79 && appType == CollectorAppType.SNES)
                return listOf(641)
            if (contentVer == 54 && appType == CollectorAppType.PS4)
                return listOf(437)
            if (contentVer == 51 && appType == CollectorAppType.PS2)
                return listOf(173)

            // As in updatedCovers, an unmatched pair returns an empty list.
            return listOf()
        }
    }
}
