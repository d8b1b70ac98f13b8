// Stand-in for the app's query, sync and media servers: the small data set the stand-in server answers from.
package org.sydevio.retrogamecollector.standin

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The stand-in server's own data: consoles with games, barcodes, books, movies, listings and articles. */
object StandInData {
    class Console(val id: String, val name: String, val launchYear: Int)
    class Game(
        val console: String, val mediaId: Int, val name: String, val publisher: String, val releaseDate: Int,
        val pid: String, val wiki: String?, val series: String?, val loose: Double, val boxed: Double,
        val sealed: Double, val rarity: Int, val pal: Boolean, val addedOn: Int
    )
    class Barcode(val upc: String, val console: String?, val mediaId: Int?, val title: String, val inZip: Boolean)
    class Book(val title: String, val authors: List<String>, val publishedDate: String, val description: String)
    class Movie(val title: String, val type: String, val publishedDate: String, val description: String)
    class Listing(val id: Int, val region: String, val title: String, val price: Double, val currency: String, val daysAgo: Int)
    class Article(val contentType: String, val creatorName: String, val title: String, val date: Int)

    private fun rows(text: String) = text.trimIndent().lines().filter { it.isNotBlank() }.map { it.split("|") }

    fun epochSeconds(yyyymmdd: Int): Int = (SimpleDateFormat("yyyyMMdd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(yyyymmdd.toString())!!.time / 1000).toInt()

    val consoles = rows("""
        NES|NES|1985
        SNES|SNES|1991
        GEN|Genesis|1989
        AMI|Amiibo|2014
    """).map { Console(it[0], it[1], it[2].toInt()) }

    // console|mediaid|name|publisher|release|pid|wiki title|series|loose,boxed,sealed,rarity|PAL cover|added to the data set
    val games = rows("""
        NES|1001|Super Mario Bros.|Nintendo|19851018|NES-SM-USA|Super_Mario_Bros.|Mario|5,25,900,1|1|20230110
        NES|1002|Super Mario Bros. 2|Nintendo|19881009|NES-MW-USA|Super_Mario_Bros._2|Mario|14,45,400,2|1|20230110
        NES|1003|Super Mario Bros. 3|Nintendo|19900212|NES-UM-USA|Super_Mario_Bros._3|Mario|18,70,600,2|1|20230110
        NES|1004|The Legend of Zelda|Nintendo|19870822|NES-ZL-USA|The_Legend_of_Zelda_(video_game)|Zelda|22,90,1200,3|1|20230112
        NES|1005|Zelda II: The Adventure of Link|Nintendo|19881201|NES-AL-USA|Zelda_II:_The_Adventure_of_Link|Zelda|15,60,500,3|1|20230112
        NES|1006|Metroid|Nintendo|19870815|NES-MT-USA|Metroid_(video_game)|Metroid|20,85,900,3|1|20230114
        NES|1007|Mega Man|Capcom|19871217|NES-MN-USA|Mega_Man_(1987_video_game)|Mega Man|90,350,4000,6|0|20230114
        NES|1008|Mega Man 2|Capcom|19890601|NES-XR-USA|Mega_Man_2|Mega Man|30,110,900,4|1|20230201
        NES|1009|Castlevania|Konami|19870501|NES-CV-USA|Castlevania_(1986_video_game)|Castlevania|35,120,1500,4|1|20230201
        NES|1010|Duck Hunt|Nintendo|19851018|NES-DH-USA|Duck_Hunt||3,20,300,1|1|20230301
        NES|1011|Tetris|Nintendo|19891101|NES-EI-USA|Tetris_(NES_video_game)||6,30,250,1|1|20240105
        NES|1012|Punch-Out!!|Nintendo|19901001|NES-PT-USA|Punch-Out!!_(NES)||15,55,450,2|1|20240210
        SNES|2001|Super Mario World|Nintendo|19910823|SNS-MW-USA|Super_Mario_World|Mario|20,70,700,1|1|20230110
        SNES|2002|The Legend of Zelda: A Link to the Past|Nintendo|19920413|SNS-ZL-USA|The_Legend_of_Zelda:_A_Link_to_the_Past|Zelda|30,110,1500,2|1|20230110
        SNES|2003|Super Metroid|Nintendo|19940418|SNS-RI-USA|Super_Metroid|Metroid|45,150,2500,3|1|20230112
        SNES|2004|Donkey Kong Country|Nintendo|19941121|SNS-8X-USA|Donkey_Kong_Country|Donkey Kong|18,60,600,1|1|20230112
        SNES|2005|Donkey Kong Country 2: Diddy's Kong Quest|Nintendo|19951120|SNS-ADNE-USA|Donkey_Kong_Country_2:_Diddy%27s_Kong_Quest|Donkey Kong|25,80,900,2|1|20230114
        SNES|2006|Chrono Trigger|Square|19950822|SNS-ACTE-USA|Chrono_Trigger||150,450,6000,7|0|20230114
        SNES|2007|Super Mario Kart|Nintendo|19920901|SNS-MK-USA|Super_Mario_Kart|Mario|28,95,1100,2|1|20230201
        SNES|2008|Mega Man X|Capcom|19940101|SNS-RX-USA|Mega_Man_X_(video_game)|Mega Man|40,140,1800,4|1|20230201
        SNES|2009|F-Zero|Nintendo|19910823|SNS-FZ-USA|F-Zero_(video_game)||9,35,350,1|1|20230301
        SNES|2010|Super Castlevania IV|Konami|19911204|SNS-AD-USA|Super_Castlevania_IV|Castlevania|40,130,1700,4|1|20230301
        SNES|2011|Street Fighter II|Capcom|19920715|SNS-SF-USA|Street_Fighter_II:_The_World_Warrior||10,35,400,1|1|20240105
        SNES|2012|EarthBound|Nintendo|19950605|SNS-MB-USA|EarthBound||200,700,9000,8|0|20240210
        GEN|3001|Sonic the Hedgehog|Sega|19910623|1009|Sonic_the_Hedgehog_(1991_video_game)|Sonic|8,20,250,1|1|20230110
        GEN|3002|Sonic the Hedgehog 2|Sega|19921124|1051|Sonic_the_Hedgehog_2|Sonic|9,22,250,1|1|20230110
        GEN|3003|Sonic & Knuckles|Sega|19941018|1563|Sonic_%26_Knuckles|Sonic|15,40,350,2|1|20230112
        GEN|3004|Streets of Rage|Sega|19910802|1010|Streets_of_Rage_(video_game)|Streets of Rage|20,45,400,2|1|20230112
        GEN|3005|Streets of Rage 2|Sega|19921220|1038|Streets_of_Rage_2|Streets of Rage|35,80,700,3|1|20230114
        GEN|3006|Gunstar Heroes|Treasure|19930909|1045|Gunstar_Heroes||60,150,1600,5|1|20230114
        GEN|3007|Phantasy Star IV|Sega|19950217|1307|Phantasy_Star_IV||60,160,1400,5|0|20230201
        GEN|3008|Altered Beast|Sega|19890814|1001|Altered_Beast||7,15,200,1|1|20230201
        GEN|3009|Ecco the Dolphin|Sega|19921201|1046|Ecco_the_Dolphin_(video_game)||5,14,150,1|1|20230301
        GEN|3010|Shinobi III: Return of the Ninja Master|Sega|19930701|1221|Shinobi_III:_Return_of_the_Ninja_Master||30,75,800,3|1|20230301
        GEN|3011|Castlevania: Bloodlines|Konami|19940317|T-95036|Castlevania:_Bloodlines|Castlevania|110,300,3500,7|1|20240105
        GEN|3012|Mega Man: The Wily Wars|Capcom|19941021|T-12046|Mega_Man:_The_Wily_Wars|Mega Man|400,900,9000,9|1|20240210
        AMI|4001|Mario|Nintendo|20141121|NVL-001||Mario|10,15,30,1|1|20230110
        AMI|4002|Link|Nintendo|20141121|NVL-005||Zelda|10,15,35,1|1|20230110
        AMI|4003|Samus|Nintendo|20141121|NVL-006||Metroid|12,18,40,2|1|20230112
        AMI|4004|Pikachu|Nintendo|20141121|NVL-010|||10,15,30,1|1|20230112
        AMI|4005|Kirby|Nintendo|20141121|NVL-011|||10,15,30,1|1|20230114
        AMI|4006|Donkey Kong|Nintendo|20141121|NVL-004||Donkey Kong|10,15,30,1|1|20230114
        AMI|4007|Yoshi|Nintendo|20141121|NVL-003|||10,15,30,1|1|20230201
        AMI|4008|Fox|Nintendo|20141121|NVL-009|||12,18,40,2|1|20230201
        AMI|4009|Villager|Nintendo|20141121|NVL-007|||15,25,60,3|1|20230301
        AMI|4010|Marth|Nintendo|20141121|NVL-012|||25,40,90,4|1|20230301
        AMI|4011|Wii Fit Trainer|Nintendo|20141121|NVL-013|||20,35,80,4|1|20240105
    """).map {
        val (loose, boxed, sealed, rarity) = it[8].split(",")
        Game(it[0], it[1].toInt(), it[2], it[3], it[4].toInt(), it[5], it[6].ifEmpty { null }, it[7].ifEmpty { null },
            loose.toDouble(), boxed.toDouble(), sealed.toDouble(), rarity.toInt(), it[9] == "1", epochSeconds(it[10].toInt()))
    }

    // upc|console|mediaid (empty: not a game of the data set)|title|zip: shipped in bardata.zip, online: only known to the lookup
    val barcodes = rows("""
        045496630096|NES|1001||zip
        045496630102|NES|1004||zip
        045496630201|NES|1008||zip
        045496830304|SNES|2001||zip
        045496830402|SNES|2004||zip
        010086010091|GEN|3001||zip
        010086010510|GEN|3002||zip
        045496892616|AMI|4001||zip
        045496892654|AMI|4002||zip
        045496630300|NES|1011||online
        010086012002|GEN|3006||online
        045496401107|||Nintendo Power Volume 1|zip
        045496590161|||NES Advantage controller|zip
        010086160123|||Sega Genesis Six Button Arcade Pad|online
    """).map { row ->
        val mediaId = row[2].toIntOrNull()
        Barcode(row[0], row[1].ifEmpty { null }, mediaId, row[3].ifEmpty { games.first { it.mediaId == mediaId }.name }, row[4] == "zip")
    }

    val books = rows("""
        Masters of Doom|David Kushner|2003-05-06|How two young programmers built a game studio and shaped a genre.
        Game Over|David Sheff|1993-03-01|The rise of a playing-card company to the top of the video game world.
        Console Wars|Blake J. Harris|2014-05-13|Two console makers and the battle for the living room in the early nineties.
        Blood, Sweat, and Pixels|Jason Schreier|2017-09-05|Stories from the making of ten video games.
        The Ultimate History of Video Games|Steven L. Kent|2001-10-02|From pinball to the console era, told by the people who were there.
        Ready Player One|Ernest Cline|2011-08-16|A treasure hunt through a virtual world full of eighties games.
        Super Mario: How Nintendo Conquered America|Jeff Ryan|2011-08-04|The story of a plumber who became a company's mascot.
        Racing the Beam|Nick Montfort;Ian Bogost|2009-03-27|A close look at what early cartridge hardware allowed.
    """).map { Book(it[0], it[1].split(";"), it[2], it[3]) }

    val movies = rows("""
        The King of Kong: A Fistful of Quarters|movie|2007-08-17|Two players chase the high score on an arcade classic.
        Tron|movie|1982-07-09|A programmer is pulled into the software world he helped create.
        WarGames|movie|1983-06-03|A teenager dials into a military computer and starts a game.
        The Wizard|movie|1989-12-15|A road trip to a video game championship.
        Wreck-It Ralph|movie|2012-11-02|An arcade villain wants to be a hero.
        Indie Game: The Movie|movie|2012-01-20|Three small teams finish and release their games.
        Pixels|movie|2015-07-24|Aliens attack Earth in the shape of arcade characters.
    """).map { Movie(it[0], it[1], it[2], it[3]) }

    // id|region|title|price|currency|added days ago
    val listings = rows("""
        1|US|Super Mario Bros. NES cartridge tested|7.99|USD|1
        2|US|Super Mario Bros. 3 NES complete in box|74.50|USD|3
        3|US|The Legend of Zelda NES gold cartridge|24.00|USD|0
        4|US|Mega Man 2 NES loose cartridge|32.00|USD|5
        5|US|Super Mario World SNES boxed|69.99|USD|2
        6|US|Chrono Trigger SNES cartridge only|159.00|USD|8
        7|US|Sonic the Hedgehog Genesis complete|19.99|USD|1
        8|US|Sonic the Hedgehog 2 Genesis sealed|240.00|USD|12
        9|UK|Super Mario Bros. NES PAL cartridge|9.50|GBP|2
        10|UK|Sonic the Hedgehog MegaDrive boxed|15.00|GBP|4
        11|DE|Super Mario World SNES PAL OVP|55.00|EUR|1
        12|DE|Streets of Rage 2 MegaDrive OVP|65.00|EUR|6
        13|US|Mario amiibo Super Smash Bros. series new|29.99|USD|0
    """).map { Listing(it[0].toInt(), it[1], it[2], it[3].toDouble(), it[4], it[5].toInt()) }

    val articles = rows("""
        feed|Retro Corner|Ten cartridge games that still hold up|20240301
        youtube|Pixel Archive|Opening a sealed copy of a classic|20240310
        feed|Cart Collector|How to spot a reproduction cartridge|20240215
        youtube|Bit Museum|The story of the 16-bit console war|20240220
        feed|Retro Corner|Cleaning battery contacts the safe way|20240105
    """).map { Article(it[0], it[1], it[2], it[3].toInt()) }

    fun console(id: String) = consoles.firstOrNull { it.id.equals(id, ignoreCase = true) }
    fun gamesOf(console: String) = games.filter { it.console.equals(console, ignoreCase = true) }
    fun game(mediaId: Int) = games.firstOrNull { it.mediaId == mediaId }
}
