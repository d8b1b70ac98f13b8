/*
 * Stores a fixed row of display, search, database and pricing values for each CollectorAppType,
 * and maps the row's media fields to a user-facing label. The companion's from() is a single
 * exhaustive `when` that builds a new settings object on each call. Every row passes all 27
 * constructor arguments by position, in the order listed in the comment above the table.
 * CollectorApp reads the short id and the regional name fields from the result. The mediaType
 * extension combines a row's content type, media types and sub-app names with a game's subApp to
 * choose a label.
 */
package org.sydevio.retrogamecollector.model

import android.content.Context
import org.sydevio.retrogamecollector.R
import java.util.Locale

/**
 * The table passes every argument by position, so reordering or inserting a parameter here would
 * shift the values of all rows. The defaults that refer to earlier parameters only apply to
 * callers that omit those arguments, and no row in from() does.
 */
class CollectorAppSettings(
    val prefs_CELLIMAGE_X: Int,
    val prefs_CELLIMAGE_Y: Int,
    val prefs_SUBAPPNAME_A: String,
    val prefs_SUBAPPNAME_B: String,
    val prefs_SHORTAPPID: String,
    val prefs_SEARCHNAME: String = prefs_SHORTAPPID,
    val prefs_SEARCHNAMEPAL: String? = null,
    val prefs_EXCLUDEDSEARCHTERMS: String,
    val prefs_DATABASE: String,
    val prefs_SYSTEMNAME: String,
    val prefs_SYSTEMNAMEPAL: String = prefs_SYSTEMNAME,
    val prefs_MEDIATYPE: String,
    val prefs_MEDIATYPE_B: String,
    val prefs_MEDIADEFNAME: String,
    val prefs_INCRMANUAL: Double,
    val prefs_INCRMANUALB: Double,
    val prefs_INCRBOXED: Double,
    val prefs_INCRBOXEDB: Double,
    val prefs_DBCONTENTVER: Int,
    val prefs_AMAZONCATEGORY: String?,
    val prefs_ContentType: ContentType,
    val prefs_releaseYear: Int,
    val prefs_brand: String,
    val noReleaseDates: Boolean,
    val hasManualByDefault: Boolean,
    val noAutoDownloadCovers: Boolean,
    val noSinglePurchaseAvailable: Boolean
) {
    /**
     * mediaType() checks Magazine and Card before it looks at prefs_MEDIATYPE, so these content
     * types override the media type string.
     */
    enum class ContentType {
        Magazine,
        Game,
        Card
    }

    companion object {
        /**
         * The `when` has no else branch, so every new CollectorAppType constant fails to compile
         * until a row is added here.
         */
        fun from(appType: CollectorAppType): CollectorAppSettings {
            return when (appType) {
                //prefs_CELLIMAGE_X, prefs_CELLIMAGE_Y, prefs_SUBAPPNAME_A, prefs_SUBAPPNAME_B, prefs_SHORTAPPID, prefs_SEARCHNAME, prefs_SEARCHNAMEPAL, prefs_EXCLUDEDSEARCHTERMS, prefs_DATABASE, prefs_SYSTEMNAME, prefs_SYSTEMNAMEPAL, *prefs_MEDIATYPE*, prefs_MEDIATYPE_B, prefs_MEDIADEFNAME, prefs_INCRMANUAL, prefs_INCRMANUALB, prefs_INCRBOXED, prefs_INCRBOXEDB, prefs_DBCONTENTVER, prefs_AMAZONCATEGORY, prefs_ContentType, prefs_releaseYear, prefs_brand, noReleaseDates, hasManualByDefault, noAutoDownloadCovers, noSinglePurchaseAvailable
                CollectorAppType.C64 -> CollectorAppSettings(42, 46, "", "", "C64", "C64", null, "", "c64db.sqlite", "Commodore 64", "Commodore 64", "Game", "", "XXXXX", 0.4, 1.0, 3.4, 3.0, 1, null, ContentType.Game, 1982, "Commodore", false, true, true, true) //1982

                // MIVI is the only row in this first group that has both hasManualByDefault and
                // noAutoDownloadCovers set to false, while noSinglePurchaseAvailable is true.
                CollectorAppType.MIVI -> CollectorAppSettings(42,46,"","","MIVI","Microvision",null,"","mividb.sqlite","Microvision","Microvision","Game","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1979,"Milton Bradley",false,false,false,true) //1979

                // Like C64, TI99 sets the last three flags to true. These two are the only rows
                // that set noAutoDownloadCovers.
                CollectorAppType.TI99 -> CollectorAppSettings(42,46,"","","TI99","TI99",null,"","ti99db.sqlite","TI99/4A","TI99/4A","Game","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1981,"Texas Instruments",false,true,true,true) //1981
                // The short id "AT8" goes into the media URL, and its search name differs from its
                // system name.
                CollectorAppType.AT8 -> CollectorAppSettings(42,46,"","","AT8","Atari",null,"","at8db.sqlite","Atari 8-bit","Atari 8-bit","Game","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1979,"Atari",false,true,false,false) //1979
                // The short id "2600" differs from the constant name A2600, and it becomes
                // CollectorApp.identifier and the media URL suffix. prefs_MEDIATYPE "Cart" makes
                // mediaType() return the localized cart string, and prefs_DBCONTENTVER is 62 here.
                CollectorAppType.A2600 -> CollectorAppSettings(42,46,"","","2600","2600",null,"","2600db.sqlite","2600","2600","Cart","","CX-XXXXX",0.4,1.0,3.4,3.0,62,"n:468642,n:294940,n:12378401",ContentType.Game,1977,"Atari",false,true,false,false) //1977
                // This row differs from A2600 in its short id, database file, prefs_AMAZONCATEGORY
                // list, content version and release year.
                CollectorAppType.A5200 -> CollectorAppSettings(42,46,"","","5200","5200",null,"","5200db.sqlite","5200","5200","Cart","","CX-XXXXX",0.4,1.0,3.4,3.0,1,"n:468642,n:294940,n:10990151",ContentType.Game,1982,"Atari",false,true,false,false) //1982
                CollectorAppType.A7800 -> CollectorAppSettings(42,46,"","","7800","7800",null,"","7800db.sqlite","7800","7800","Cart","","CX-XXXXX",0.4,1.0,3.4,3.0,1,"n:468642,n:294940,n:10990791",ContentType.Game,1986,"Atari",false,true,false,false) //1986
                // CV and IV use the same prefix of prefs_AMAZONCATEGORY as the other cartridge
                // rows, and differ only in the last comma-separated entry.
                CollectorAppType.CV -> CollectorAppSettings(42,46,"","","CV","Colecovision",null,"","cvdb.sqlite","Colecovision","Colecovision","Cart","","XXXXX",0.4,1.0,3.4,3.0,3,"n:468642,n:294940,n:10993351",ContentType.Game,1982,"Coleco",false,true,false,false) //1982
                CollectorAppType.IV -> CollectorAppSettings(42,46,"","","IV","Intellivision",null,"","ivdb.sqlite","Intellivision","Intellivision","Cart","","XXXXX",0.4,1.0,3.4,3.0,3,"n:468642,n:294940,n:10995911",ContentType.Game,1980,"Mattel",false,true,false,false) //1980

                // S32X is the first row with prefs_INCRBOXED 2.0. All rows above it use 3.4, as do
                // the later 42x46 rows that follow the NEOGEO pattern.
                CollectorAppType.S32X -> CollectorAppSettings(42,46,"","","32X","32X",null,"","32xdb.sqlite","32X","32X","Cart","","XXXXX",0.4,1.0,2.0,3.0,33,null,ContentType.Game,1994,"Sega",false,true,false,false) //1994

                // DC uses a 46x46 cell image and sets noReleaseDates to true.
                CollectorAppType.DC -> CollectorAppSettings(46,46,"","","DC","Dreamcast",null,"","dcdb.sqlite","Dreamcast","Dreamcast","Disc","","XXXXX",0.4,1.0,2.0,3.0,14,"n:468642,n:294940,n:229793",ContentType.Game,1998,"Sega",true,true,false,false) //1998
                // DCJP copies DC's prefs_AMAZONCATEGORY but sets noReleaseDates to false and has
                // its own database file.
                CollectorAppType.DCJP -> CollectorAppSettings(46,46,"","","DCJP","Dreamcast Japan",null,"","dcjpdb.sqlite","Dreamcast Japan","Dreamcast Japan","Disc","","XXXXX",0.4,1.0,2.0,3.0,2,"n:468642,n:294940,n:229793",ContentType.Game,1998,"Sega",false,true,false,false) //1998

                CollectorAppType.DS -> CollectorAppSettings(46,46,"","","DS","DS",null,"","dsdb.sqlite","DS","DS","Cart","","XXXXX",0.4,1.0,2.0,3.0,28,"n:468642,n:4924893011",ContentType.Game,2004,"Nintendo",true,true,false,false) //2004
                // The short id "SWITCH" differs from the constant name, and hasManualByDefault is
                // false.
                CollectorAppType.NSWITCH -> CollectorAppSettings(46,46,"","","SWITCH","SWITCH",null,"","switchdb.sqlite","Switch","Switch","Cart","","XXXXX",0.4,1.0,2.0,3.0,9,null,ContentType.Game,2017,"Nintendo",false,false,false,false) //2017
                // prefs_MEDIATYPE for AMI matches none of mediaType()'s checks, so that function
                // returns the string verbatim without localization.
                CollectorAppType.AMI -> CollectorAppSettings(46,46,"","","AMI","Amiibo",null,"","amidb.sqlite","Amiibo","Amiibo","Amiibo","","XXXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Game,2014,"Nintendo",false,false,false,false)
                // ContentType.Card makes mediaType() return the literal "card" before
                // prefs_MEDIATYPE "Card" is ever compared.
                CollectorAppType.AMICARD -> CollectorAppSettings(46,46,"","","AMICARD","Amiibo Card",null,"","amicarddb.sqlite","Amiibo Cards","Amiibo Cards","Card","","XXXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Card,2015,"Nintendo",false,false,false,false)
                CollectorAppType.GBA -> CollectorAppSettings(46,46,"","","GBA","GBA",null,"","gbadb.sqlite","Gameboy Advance (GBA)","Gameboy Advance (GBA)","Cart","","XXXX",0.4,1.0,2.0,3.0,32,"n:468642,n:294940,n:541020",ContentType.Game,2001,"Nintendo",true,true,false,false) //2001
                // GB_GBC is one of the rows with two sub-apps. A game whose subApp equals "GBC"
                // takes the first branch of mediaType() and gets prefs_MEDIATYPE_B "Cart"
                // unlocalized. A "GB" game falls through to prefs_MEDIATYPE "Cart" and gets the
                // localized string.
                CollectorAppType.GB_GBC -> CollectorAppSettings(46,46,"GB","GBC","GB_GBC","GameBoy",null,"","gb_gbcdb.sqlite","Gameboy / Gameboy Color","Gameboy / Gameboy Color","Cart","Cart","DMG-XX-XXX",0.4,1.0,2.0,3.0,66,"n:468642,n:294940,n:1272528011",ContentType.Game,1989,"Nintendo",true,true,false,false) //1989
                // prefs_MEDIADEFNAME is a code pattern that differs from row to row; here it has a
                // prefix and a region suffix around the X placeholders.
                CollectorAppType.GC -> CollectorAppSettings(42,46,"","","GC","GameCube",null,"","gcdb.sqlite","GameCube","GameCube","Disc","","DOL-XXXX-USA",0.4,1.0,2.0,3.0,75,"n:468642,n:294940,n:541022",ContentType.Game,2001,"Nintendo",true,true,false,false) //2001

                // GEN sets both prefs_SEARCHNAMEPAL and a different prefs_SYSTEMNAMEPAL, so
                // CollectorApp's searchName() and regionalName() return different text for PAL
                // users. Its cell image is 35x46.
                CollectorAppType.GEN -> CollectorAppSettings(35,46,"","","GEN","Genesis","MegaDrive","","gendb.sqlite","Genesis","Mega Drive","Cart","","XXXXX",0.4,1.0,2.0,3.0,68,"n:468642,n:294940,n:294943",ContentType.Game,1989,"Sega",true,true,false,false) //1989
                // MDJP leaves prefs_SEARCHNAMEPAL null, so searchName() returns the same value in
                // every region.
                CollectorAppType.MDJP -> CollectorAppSettings(35,46,"","","MDJP","MegaDrive NTSC-J",null,"","mdjpdb.sqlite","Mega Drive Japan","Mega Drive Japan","Cart","","XXXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Game,1988,"Sega",false,true,false,false) //1988
                CollectorAppType.SATJP -> CollectorAppSettings(35,46,"","","SATJP","Saturn JP",null,"","satjpdb.sqlite","Saturn Japan","Saturn Japan","Disc","","XXXXX",0.4,1.0,2.0,3.0,3,null,ContentType.Game,1994,"Sega",false,true,false,false) //1994
                CollectorAppType.GCOM -> CollectorAppSettings(35,46,"","","GCOM","Tiger Game.com",null,"","gcomdb.sqlite","Game.com","Game.com","Cart","","XXXXX",0.4,1.0,2.0,3.0,4,null,ContentType.Game,1997,"Tiger",false,true,false,false) //1997
                CollectorAppType.PICO -> CollectorAppSettings(35,46,"","","PICO","Sega Pico",null,"","picodb.sqlite","Pico","Pico","Cart","","XXXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Game,1994,"Sega",false,true,false,false) //1994
                CollectorAppType.PICOJP -> CollectorAppSettings(35,46,"","","PICOJP","Sega Pico",null,"","picojpdb.sqlite","Pico Japan","Pico Japan","Cart","","XXXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Game,1993,"Sega",false,true,false,false) //1993
                CollectorAppType.ASTRO -> CollectorAppSettings(35,46,"","","ASTRO","Astrocade",null,"","astrodb.sqlite","Astrocade","Astrocade","Cart","","XXXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Game,1978,"Bally",false,true,false,false) //1978
                CollectorAppType.GG -> CollectorAppSettings(35,46,"","","GG","Game Gear",null,"","ggdb.sqlite","Game Gear","Game Gear","Cart","","XXXXX",0.4,1.0,2.0,3.0,3,"n:468642,n:1065984",ContentType.Game,1990,"Sega",true,true,false,false) //1990
                // prefs_MEDIATYPE "Device" is not checked in mediaType(), so it is shown as
                // "Device" without translation.
                CollectorAppType.GW -> CollectorAppSettings(42,46,"","","GW","Game & Watch",null,"","gwdb.sqlite","Game & Watch","Game & Watch","Device","","XXXX",0.4,1.0,2.0,3.0,14,null,ContentType.Game,1980,"Nintendo",true,true,false,false) //1980
                CollectorAppType.TIGLCD -> CollectorAppSettings(42,46,"","","TIGLCD","Tiger LCD",null,"","tiglcddb.sqlite","Tiger LCD Handhelds","Tiger LCD Handhelds","Device","","XXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Game,1980,"Tiger",false,false,false,false) //1980

                // N64 is the only row with a non-empty prefs_EXCLUDEDSEARCHTERMS, which is a list
                // separated by semicolons. Its cell image is wider than it is tall, at 55x42.
                CollectorAppType.N64 -> CollectorAppSettings(55,42,"","","N64","N64",null,"PS1;PS2;PS3;PS4;PS5;PSX;Sony","n64db.sqlite","N64","N64","Cart","","NUS-XXXX-USA",0.4,1.0,2.0,3.0,46,"n:468642,n:294940,n:229763",ContentType.Game,1996,"Nintendo",true,true,false,false) //1996
                CollectorAppType.N64JP -> CollectorAppSettings(55,42,"","","N64JP","N64 JP",null,"","n64jpdb.sqlite","N64 Japan","N64 Japan","Cart","","NUS-XXXX",0.4,1.0,2.0,3.0,1,"n:468642,n:294940,n:229763",ContentType.Game,1996,"Nintendo",false,true,false,false) //1996

                // NES, FAM and FDS share a tall 38x55 cell image.
                CollectorAppType.NES -> CollectorAppSettings(38,55,"","","NES","NES",null,"","nesdb.sqlite","NES","NES","Cart","","NES-XX-USA",0.4,1.0,2.0,3.0,97,"n:468642,n:294940,n:566458",ContentType.Game,1985,"Nintendo",false,true,false,false) //1985
                CollectorAppType.FAM -> CollectorAppSettings(38,55,"","","FAM","Famicom",null,"","famdb.sqlite","Famicom","Famicom","Cart","","XX-XX",0.4,1.0,2.0,3.0,89,null,ContentType.Game,1983,"Nintendo",false,true,false,false) //1983
                // prefs_MEDIATYPE "Disk" maps to R.string.disk, which is a different label from
                // the "Disc" used by the optical-media rows.
                CollectorAppType.FDS -> CollectorAppSettings(38,55,"","","FDS","Famicom Disk System",null,"","fdsdb.sqlite","Famicom Disk System","Famicom Disk System","Disk","","XX-XX",0.4,1.0,2.0,3.0,89,null,ContentType.Game,1986,"Nintendo",false,true,false,false) //1986

                // PS1JP uses the same prefs_AMAZONCATEGORY as PS1 but sets noReleaseDates to false
                // and prefs_DBCONTENTVER to 1.
                CollectorAppType.PS1JP -> CollectorAppSettings(46, 46, "", "", "PS1JP", "PS1 Japan", null, "", "ps1jpdb.sqlite", "Playstation 1 Japan", "Playstation 1 Japan", "Disc", "", "SLPM-XXXXX", 0.4, 1.0, 2.0, 3.0, 1, "n:468642,n:294940,n:229773", ContentType.Game, 1994, "Sony", false, true, false, false) //1994

                // PS2JP and PS3JP keep hasManualByDefault true and also set
                // noSinglePurchaseAvailable to true.
                CollectorAppType.PS2JP -> CollectorAppSettings(46, 46, "", "", "PS2JP", "PS2 Japan", null, "", "ps2jpdb.sqlite", "Playstation 2 Japan", "Playstation 2 Japan", "Disc", "", "SLPS-XXXXX", 0.4, 1.0, 2.0, 3.0, 1, null, ContentType.Game, 2000, "Sony", false, true, false, true) //2000

                CollectorAppType.PS3JP -> CollectorAppSettings(46, 46, "", "", "PS3JP", "PS3 Japan", null, "", "ps3jpdb.sqlite", "Playstation 3 Japan", "Playstation 3 Japan", "Disc", "", "BLJM-XXXXX", 0.4, 1.0, 2.0, 3.0, 1, null, ContentType.Game, 2006, "Sony", false, true, false, true) //2006

                // From PS1 onward, the rows use spaced argument lists, but the positional order is
                // the same as in the rows above.
                CollectorAppType.PS1 -> CollectorAppSettings(46, 46, "", "", "PS1", "PS1", null, "", "ps1db.sqlite", "Playstation 1", "Playstation 1", "Disc", "", "SLPS-XXXXX", 0.4, 1.0, 2.0, 3.0, 21, "n:468642,n:294940,n:229773", ContentType.Game, 1995, "Sony", true, true, false, false) //1995
                CollectorAppType.PS2 -> CollectorAppSettings(35, 46, "", "", "PS2", "PS2", null, "", "ps2db.sqlite", "Playstation 2", "Playstation 2", "Disc", "", "XXXXX", 0.4, 1.0, 2.0, 3.0, 51, "n:468642,n:294940,n:301712", ContentType.Game, 2000, "Sony", true, true, false, false) //2000
                CollectorAppType.PS3 -> CollectorAppSettings(35, 46, "", "", "PS3", "PS3", null, "", "ps3db.sqlite", "Playstation 3", "Playstation 3", "Disc", "", "XXXXX", 0.4, 1.0, 2.0, 3.0, 53, "n:468642,n:4924897011", ContentType.Game, 2006, "Sony", true, true, false, false) //2006
                // PS4 and PS5 turn hasManualByDefault off and leave prefs_AMAZONCATEGORY null.
                CollectorAppType.PS4 -> CollectorAppSettings(35, 46, "", "", "PS4", "PS4", null, "", "ps4db.sqlite", "Playstation 4", "Playstation 4", "Disc", "", "XXXXX", 0.4, 1.0, 2.0, 3.0, 54, null, ContentType.Game, 2013, "Sony", false, false, false, false) //2013
                CollectorAppType.PS5 -> CollectorAppSettings(35, 46, "", "", "PS5", "PS5", null, "", "ps5db.sqlite", "Playstation 5", "Playstation 5", "Disc", "", "XXXXX", 0.4, 1.0, 2.0, 3.0, 2, null, ContentType.Game, 2020, "Sony", false, false, false, false) //2020
                CollectorAppType.PSP -> CollectorAppSettings(35, 46, "", "", "PSP", "PSP", null, "", "pspdb.sqlite", "PSP", "PSP", "Disc", "", "XXXXX", 0.4, 1.0, 2.0, 3.0, 10, "n:468642,n:4924900011", ContentType.Game, 2005, "Sony", true, true, false, false) //2005
                CollectorAppType.SATURN -> CollectorAppSettings(39, 46, "", "", "SATURN", "SATURN", null, "", "saturndb.sqlite", "Saturn", "Saturn", "Disc", "", "XXXXX", 0.4, 1.0, 2.0, 3.0, 52, "n:468642,n:12508641", ContentType.Game, 1995, "Sega", true, true, false, false) //1995
                // SCD is another row with both a PAL search name and a PAL system name, so
                // regionalName() and searchName() change with the region, as they do for GEN.
                CollectorAppType.SCD -> CollectorAppSettings(34, 46, "", "", "SCD", "SegaCD", "MegaCD", "", "scddb.sqlite", "Sega CD", "Mega CD", "Disc", "", "XXXXX", 0.4, 1.0, 2.0, 3.0, 5, "n:468642,n:11000181", ContentType.Game, 1992, "Sega", true, true, false, false) //1992
                CollectorAppType.SMS -> CollectorAppSettings(35, 46, "", "", "SMS", "Master System", null, "", "mastersystemdb.sqlite", "Master System", "Master System", "Cart", "", "SEGA-XXXXX", 0.4, 1.0, 2.0, 3.0, 29, "n:468642,n:294940,n:11002481", ContentType.Game, 1986, "Sega", true, true, false, false) //1986
                // N3DS has the short id "3DS", a prefs_INCRBOXED of 1.8, and a 55x42 cell image.
                CollectorAppType.N3DS -> CollectorAppSettings(55,42,"","","3DS","3DS",null,"","3dsdb.sqlite","3DS","3DS","Cart","","XXXXX",0.4,1.0,1.8,3.0,3,null,ContentType.Game,2011,"Nintendo",true,true,false,false) //2011
                // VITA, SNES and SFAM also use prefs_INCRBOXED 1.8, while the rows around them use
                // 2.0.
                CollectorAppType.VITA -> CollectorAppSettings(38,55,"","","VITA","VITA",null,"","vitadb.sqlite","Vita","Vita","Cart","","XXXXX",0.4,1.0,1.8,3.0,5,null,ContentType.Game,2011,"Sony",true,true,false,false) //2011
                CollectorAppType.SNES -> CollectorAppSettings(55,42,"","","SNES","SNES",null,"","snesdb.sqlite","SNES","SNES","Cart","","SNS-XX-USA",0.4,1.0,1.8,3.0,79,"n:468642,n:294940,n:294945",ContentType.Game,1991,"Nintendo",false,true,false,false) //1991
                // SFAM is the only row apart from DUMMY whose prefs_MEDIADEFNAME is empty.
                CollectorAppType.SFAM -> CollectorAppSettings(35,46,"","","SFAM","SFC",null,"","sfamdb.sqlite","Super Famicom","Super Famicom","Cart","","",0.4,1.0,1.8,3.0,78,null,ContentType.Game,1990,"Nintendo",false,true,false,false) //1990

                // A TG16 game whose subApp is "TG16-CD" gets prefs_MEDIATYPE_B "Disc" returned
                // as-is by the first branch of mediaType(). Other TG16 games reach the "Cart"
                // check and get the localized string.
                CollectorAppType.TG16 -> CollectorAppSettings(42,46,"TG16","TG16-CD","TG16","Turbografx",null,"","tg16db.sqlite","TurboGrafx-16 (TG-16)","TurboGrafx-16 (TG-16)","Cart","Disc","XXXXX",0.4,1.0,2.0,3.0,2,"n:468642,n:12508661",ContentType.Game,1989,"NEC",true,true,false,false) //1989
                // PCE follows the same two-sub-app pattern as TG16, with "PCECD" as the second
                // sub-app.
                CollectorAppType.PCE -> CollectorAppSettings(42,46,"PCE","PCECD","PCE","PC Engine",null,"","pcedb.sqlite","PC-Engine","PC-Engine","Cart","Disc","XXXXX",0.4,1.0,2.0,3.0,1,null,ContentType.Game,1987,"NEC",true,true,false,false) //1987

                // VB and VC are the only rows that use prefs_INCRBOXED 2.3.
                CollectorAppType.VB -> CollectorAppSettings(46,46,"","","VB","Virtual Boy",null,"","vbdb.sqlite","Virtual Boy","Virtual Boy","Cart","","XXXX",0.4,1.0,2.3,3.0,2,null,ContentType.Game,1995,"Nintendo",false,true,false,false) //1995

                CollectorAppType.WII -> CollectorAppSettings(37,46,"","","WII","WII",null,"","wiidb.sqlite","Wii","Wii","Disc","","XXXXXX",0.4,1.0,2.0,3.0,13,"n:468642,n:4924902011",ContentType.Game,2006,"Nintendo",true,true,false,false) //2006
                CollectorAppType.XBX -> CollectorAppSettings(35,46,"","","XBX","Xbox",null,"","xbxdb.sqlite","Xbox (original)","Xbox (original)","Disc","","XXXXX",0.4,1.0,2.0,3.0,13,"n:468642,n:294940,n:537504",ContentType.Game,2001,"Microsoft",true,true,false,false) //2001
                CollectorAppType.XBX360 -> CollectorAppSettings(35,46,"","","XBX360","XBOX 360",null,"","xbx360db.sqlite","Xbox 360","Xbox 360","Disc","","XXXXX",0.4,1.0,2.0,3.0,10,"n:468642,n:4924903011",ContentType.Game,2005,"Microsoft",true,true,false,false) //2005
                // XBXONE uses the same prefs_SEARCHNAME as XBX, but has its own short id and
                // database file.
                CollectorAppType.XBXONE -> CollectorAppSettings(35,46,"","","XBXONE","Xbox",null,"","xbxonedb.sqlite","Xbox One / Series X","Xbox One / Series X","Disc","","XXXXX",0.4,1.0,2.0,3.0,3,null,ContentType.Game,2013,"Microsoft",false,false,false,false) //2013
                // The short id "3DO" comes from this row rather than from the constant name P3DO.
                CollectorAppType.P3DO -> CollectorAppSettings(34,46,"","","3DO","3DO",null,"","3dodb.sqlite","3DO","3DO","Disc","","XXXXX",0.4,1.0,2.0,3.0,4,"n:468642,n:12378381",ContentType.Game,1993,"Panasonic",true,true,false,false) //1993
                // JAG has a second sub-app "JAG-CD" whose prefs_MEDIATYPE_B is "Disc".
                CollectorAppType.JAG -> CollectorAppSettings(37,46,"JAG","JAG-CD","JAG","Jaguar",null,"","jagdb.sqlite","Jaguar / Jaguar-CD","Jaguar / Jaguar-CD","Cart","Disc","XXXXX",0.4,1.0,2.0,3.0,1,"n:468642,n:294940,n:10991431",ContentType.Game,1993,"Atari",false,true,false,false) //1993
                CollectorAppType.VC -> CollectorAppSettings(37,46,"","","VC","Vectrex",null,"","vcdb.sqlite","Vectrex","Vectrex","Cart","","XXXX",0.4,1.0,2.3,3.0,2,null,ContentType.Game,1982,"Smith",false,true,false,false) //1982
                CollectorAppType.WIIU -> CollectorAppSettings(37,46,"","","WIIU","Wii U",null,"","wiiudb.sqlite","WiiU","WiiU","Disc","","XXXXXX",0.4,1.0,2.0,3.0,9,"n:468642,n:294940,n:3075112011",ContentType.Game,2012,"Nintendo",false,true,false,false) //2012

                // NEOGEO begins a run of rows that return to the 42x46 cell image and
                // prefs_INCRBOXED 3.4 used by the first group.
                CollectorAppType.NEOGEO -> CollectorAppSettings(42,46,"","","NEOGEO","Neo Geo AES",null,"","neogeodb.sqlite","Neo Geo AES","Neo Geo AES","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1991,"SNK",false,true,false,false) //1991

                CollectorAppType.NEOGEOJP -> CollectorAppSettings(42,46,"","","NEOGEOJP","Neo Geo AES JP",null,"","neogeojpdb.sqlite","Neo Geo AES Japan","Neo Geo AES Japan","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1990,"SNK",false,true,false,false) //1990

                CollectorAppType.WSWAN -> CollectorAppSettings(42,46,"","","WSWAN","Wonderswan",null,"","wswandb.sqlite","Wonderswan","Wonderswan","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1999,"Bandai",false,true,false,false) //1999
                CollectorAppType.WSWANC -> CollectorAppSettings(42,46,"","","WSWANC","Wonderswan Color",null,"","wswancdb.sqlite","Wonderswan Color","Wonderswan Color","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,2000,"Bandai",false,true,false,false) //2000
                CollectorAppType.NEOGEOMVS -> CollectorAppSettings(42,46,"","","NEOGEOMVS","Neo Geo MVS",null,"","neogeomvsdb.sqlite","Neo Geo MVS","Neo Geo MVS","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1990,"SNK",false,true,false,false) //1990
                CollectorAppType.NEOGEOCD -> CollectorAppSettings(42,46,"","","NEOGEOCD","Neo Geo CD",null,"","neogeocddb.sqlite","Neo Geo CD","Neo Geo CD","Disc","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1994,"SNK",true,true,false,false) //1994
                CollectorAppType.NEOGEOP -> CollectorAppSettings(42,46,"","","NEOGEOP","Neo Geo Pocket",null,"","neogeopdb.sqlite","Neo Geo Pocket / Color","Neo Geo Pocket / Color","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1999,"SNK",true,true,false,false) //1999

                CollectorAppType.LYNX -> CollectorAppSettings(42,46,"","","LYNX","LYNX",null,"","lynxdb.sqlite","Lynx","Lynx","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,"n:468642,n:294940,n:10992071",ContentType.Game,1989,"Atari",false,true,false,false) //1989

                // OD2 sets the same PAL value for both the search name and the system name, so PAL
                // users see a different name in both places.
                CollectorAppType.OD2 -> CollectorAppSettings(42,46,"","","OD2","Odyssey 2","Videopac","","od2db.sqlite","Odyssey 2","Videopac","Cart","","XXXXX",0.4,1.0,3.4,3.0,5,null,ContentType.Game,1978,"Philips",true,true,false,false) //1978

                CollectorAppType.FAIRC -> CollectorAppSettings(42,46,"","","FAIRC","Fairchild channel F",null,"","faircdb.sqlite","Fairchild Channel F","Fairchild Channel F","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1976,"Fairchild",false,true,false,false) //1976

                // ContentType.Magazine makes mediaType() return R.string.magazine, whatever value
                // prefs_MEDIATYPE holds.
                CollectorAppType.NP -> CollectorAppSettings(42,46,"","","NP","Nintendo Power",null,"","npdb.sqlite","Power Magazine","Power Magazine","Magazine","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Magazine,1988,"Nintendo",true,true,false,false) //1988

                CollectorAppType.CDI -> CollectorAppSettings(42,46,"","","CDI","CD-i",null,"","cdidb.sqlite","CD-i","CD-i","Disc","","XXXXX",0.4,1.0,3.4,3.0,4,null,ContentType.Game,1991,"Philips",false,true,false,false) //1991

                CollectorAppType.NGAGE -> CollectorAppSettings(55,42,"","","NGAGE","NGAGE",null,"","ngagedb.sqlite","N-Gage","N-Gage","Cart","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,2003,"Nokia",false,true,false,false) //2003

                CollectorAppType.PCFX -> CollectorAppSettings(42,46,"","","PCFX","PC FX",null,"","pcfxdb.sqlite","PC-FX","PC-FX","Disc","","XXXXX",0.4,1.0,3.4,3.0,1,null,ContentType.Game,1994,"NEC",false,true,false,false) //1994

                CollectorAppType.EVER -> CollectorAppSettings(42,46,"", "", "EVER", "Evercade", null, "", "everdb.sqlite", "Evercade", "Evercade" , "Cart", "", "XXXXX",0.4, 1.0, 3.4, 3.0, 1, null, ContentType.Game, 2020, "NEC", false, true,false,false) //2020

                // DUMMY is the only row with 0x0 cells, zero increments, release year 0 and an
                // empty database name. Its short id "Others" becomes CollectorApp.identifier.
                CollectorAppType.DUMMY -> CollectorAppSettings(0,0,"","","Others","Others",null,"","","Others","Others","","","",0.0,0.0,0.0,0.0,0,null,ContentType.Game,0,"",true,true,false,false)
            }
        }
    }
}

/**
 * The first matching check wins, in this order: second sub-app, Magazine, Card, then the literal
 * prefs_MEDIATYPE values "Disc", "Disk", "Cart" and "Game". Any other value is returned unchanged.
 * The Card branch returns a fixed "card" instead of a string resource.
 */
fun CollectorAppSettings.mediaType(context: Context, game: Game?): String {
    // The isNotEmpty guard matters because most rows have an empty prefs_SUBAPPNAME_B. Without it,
    // a game whose subApp is "" would get the empty prefs_MEDIATYPE_B. A null game gives a null
    // subApp, which never equals the name, so that case falls through to the later checks.
    return if (prefs_SUBAPPNAME_B.isNotEmpty() && game?.subApp == prefs_SUBAPPNAME_B) {
        prefs_MEDIATYPE_B
    } else if (prefs_ContentType == CollectorAppSettings.ContentType.Magazine) {
        context.getString(R.string.magazine)
    } else if (prefs_ContentType == CollectorAppSettings.ContentType.Card) {
        "card"
    } else if (prefs_MEDIATYPE == "Disc") {
        context.getString(R.string.disc)
    } else if (prefs_MEDIATYPE == "Disk") {
        context.getString(R.string.disk)
    } else if (prefs_MEDIATYPE == "Cart") {
        context.getString(R.string.cart)
    } else if (prefs_MEDIATYPE == "Game") {
        // Capitalize the first letter
        context.getString(R.string.game).replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString() }
    } else {
        // This fallback returns the row's own string, such as "Device" for GW and TIGLCD, or an
        // empty string for DUMMY.
        prefs_MEDIATYPE
    }
}
