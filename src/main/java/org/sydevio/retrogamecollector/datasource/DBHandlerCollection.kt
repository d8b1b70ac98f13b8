/*
 * Loads the user's game collection from SQLite into Game objects, and refreshes the local games
 * table from reference data and from price listings. The callback form of retrieveGameCollection
 * runs one union query over reference games and user-created games and builds a Game per row under
 * the safeThread lock. It then adds non-default quantities and calls loadPGGameValues before
 * invoking the callback; the blocking form waits on a DispatchGroup for that callback.
 * updateContentFromReferenceDatabase stages reference rows in a temporary dbRefGames table, prices
 * them for the preferred release region and syncs games from it. updateGamesPricingAndRating
 * rebuilds PGGameValue and OnlineGameValue from caller-supplied SQL and copies the region's values
 * into games.
 */
package org.sydevio.retrogamecollector.datasource

import android.database.Cursor
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.model.GameInfo
import org.sydevio.retrogamecollector.model.GameMediaType
import org.sydevio.retrogamecollector.model.GameQuantity
import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.model.GameValue
import org.sydevio.retrogamecollector.model.GameWorth
import org.sydevio.retrogamecollector.model.ReleaseRegion
import org.sydevio.retrogamecollector.model.query.ReferenceDBGame
import org.sydevio.retrogamecollector.util.DispatchGroup
import org.sydevio.retrogamecollector.util.FeatureFlags
import org.sydevio.retrogamecollector.util.safeRawQuery
import org.sydevio.retrogamecollector.util.sqliteEscape

/**
 * Blocking wrapper: the group is entered before the call, the callback stores the list and leaves,
 * and waitUntilFinished holds the caller until then. The result is an empty list when the database
 * is closed or the query gives no cursor.
 */
fun DBHandler.retrieveGameCollection(): ArrayList<Game> {
    val group = DispatchGroup()
    var result = arrayListOf<Game>()
    group.enter()
    retrieveGameCollection {
        result = it
        group.leave()
    }
    group.waitUntilFinished()
    return result
}

fun DBHandler.retrieveGameCollection(completion: (ArrayList<Game>) -> Unit) {
    // A missing or closed read database yields an empty list at once, without touching the lock.
    if (dbRead?.isOpen != true) {
        completion(arrayListOf())
        return
    }
    var hasError = false
    // The reader below picks columns by position, so the select lists must keep their order.
    // Columns 0 to 33 come from the union of games (source 0) and UserGames (source 1), and
    // GameInfo's five columns follow as 34 to 38. User games get 0 for boxed price, sealed price
    // and release date, and NULL for pid, pidSecondary and wiki. The exclude column is 1 when the
    // game is on any list flagged exclude, else 0.
    val cursor = dbRead?.safeRawQuery("SELECT collection.*, ifnull(gameInfo.note, ''), gameInfo.amount, ifnull(gameInfo.cartinfo, ''), gameInfo.condition, gameInfo.userScore FROM (select games.name, ifnull(publisher,''), rating, price, wanted, stat_c, stat_m, stat_b, stat_u1, stat_u2, stat_u3, stat_s, 0 as source, games.mediaid, ifnull(cat1,'') as cat1, novaluecalc, ifnull(s.exclude,0) as exclude, games.changedon, priceA, priceB, priceC, rarity, ifnull(currency,'') as currency, shared, u.changedon as uchangedon, ifnull(priceBoxed,0) AS priceBoxed, ifnull(games.priceSealed,0) AS priceSealed, games.STAT_Sealed, u.priceSealed, games.releaseDate, games.pid, games.pidSecondary, games.wiki, games.mediaType FROM games left outer join (select mediaid, exclude from ListGames, Lists WHERE ListGames.listid = Lists.listid AND exclude = 1) s on (games.mediaid = s.mediaid) left outer join UserGameValue u on (games.mediaid = u.mediaid) UNION select ifnull(UserGames.name,''), ifnull(publisher, ''), rating, price, wanted, stat_c, stat_m, stat_b, stat_u1, stat_u2, stat_u3, stat_s, 1 as source, UserGames.mediaid as mediaid, ifnull(cat1,'') as cat1, novaluecalc, ifnull(s.exclude,0) as exclude, UserGames.changedon, priceA, priceB, priceC, rarity, ifnull(currency,'') as currency, shared, u.changedon as uchangedon, 0 AS priceBoxed, 0 as priceSealed, UserGames.STAT_Sealed, u.PriceSealed, 0 as 'releaseDate', NULL as 'pid', NULL as 'pidSecondary', NULL as 'wiki', UserGames.mediaType as mediaType from UserGames left outer join (select mediaid, lists.listid, exclude from ListGames, Lists WHERE ListGames.listid = Lists.listid AND exclude = 1) s on (UserGames.mediaid = s.mediaid) left outer join UserGameValue u on (UserGames.mediaid = u.mediaid)) AS collection LEFT OUTER JOIN GameInfo gameInfo ON (collection.mediaid = gameInfo.mediaid)") {
        // Only flags the failure; the retry below depends on this flag.
        hasError = true
    }
    // On a failing query the database structure is upgraded and the query is run once more
    val uCursor: Cursor? = if (!hasError) cursor else {
        initialDatabaseUpgrade()
        upgradeDatabaseStructureIfNeeded(true)
        // The retry passes no error handler, so the null check below is the only guard on a second
        // failure.
        dbRead?.safeRawQuery("SELECT collection.*, ifnull(gameInfo.note, ''), gameInfo.amount, ifnull(gameInfo.cartinfo, ''), gameInfo.condition, gameInfo.userScore FROM (select games.name, ifnull(publisher,''), rating, price, wanted, stat_c, stat_m, stat_b, stat_u1, stat_u2, stat_u3, stat_s, 0 as source, games.mediaid, ifnull(cat1,'') as cat1, novaluecalc, ifnull(s.exclude,0) as exclude, games.changedon, priceA, priceB, priceC, rarity, ifnull(currency,'') as currency, shared, u.changedon as uchangedon, ifnull(priceBoxed,0) AS priceBoxed, ifnull(games.priceSealed,0) AS priceSealed, games.STAT_Sealed, u.priceSealed, games.releaseDate, games.pid, games.pidSecondary, games.wiki, games.mediaType FROM games left outer join (select mediaid, exclude from ListGames, Lists WHERE ListGames.listid = Lists.listid AND exclude = 1) s on (games.mediaid = s.mediaid) left outer join UserGameValue u on (games.mediaid = u.mediaid) UNION select ifnull(UserGames.name,''), ifnull(publisher, ''), rating, price, wanted, stat_c, stat_m, stat_b, stat_u1, stat_u2, stat_u3, stat_s, 1 as source, UserGames.mediaid as mediaid, ifnull(cat1,'') as cat1, novaluecalc, ifnull(s.exclude,0) as exclude, UserGames.changedon, priceA, priceB, priceC, rarity, ifnull(currency,'') as currency, shared, u.changedon as uchangedon, 0 AS priceBoxed, 0 as priceSealed, UserGames.STAT_Sealed, u.PriceSealed, 0 as 'releaseDate', NULL as 'pid', NULL as 'pidSecondary', NULL as 'wiki', UserGames.mediaType as mediaType from UserGames left outer join (select mediaid, lists.listid, exclude from ListGames, Lists WHERE ListGames.listid = Lists.listid AND exclude = 1) s on (UserGames.mediaid = s.mediaid) left outer join UserGameValue u on (UserGames.mediaid = u.mediaid)) AS collection LEFT OUTER JOIN GameInfo gameInfo ON (collection.mediaid = gameInfo.mediaid)")
    }
    if (uCursor == null) {
        completion(arrayListOf())
        return
    }
    val result = arrayListOf<Game>()
    // With the Hardware feature off, only Game and GameOnly rows are kept. An unknown mediaType
    // value falls back to Game and therefore always passes this filter.
    val hardwareSupport = FeatureFlags.isAvailable(FeatureFlags.Feature.Hardware)
    // Reading the cursor, loading extra quantities and values, and the completion call all run
    // while holding safeThread, on the calling thread. The use block closes the cursor even if
    // building a row throws.
    synchronized(safeThread) {
        uCursor.use { cursor ->
            while (cursor.moveToNext()) {
                val mediaTypeRaw = cursor.getInt(33)
                val type = GameMediaType.fromValue(mediaTypeRaw) ?: GameMediaType.Game
                if (!hardwareSupport && !listOf(GameMediaType.Game, GameMediaType.GameOnly).contains(type)) continue
                // Base price is stored as an integer and widened here, while the boxed and sealed
                // prices are read as doubles.
                val price = cursor.getInt(3).toDouble()
                val priceBoxed = cursor.getDouble(25)
                val priceSealed = cursor.getDouble(26)
                val listname = cursor.getString(14)
                // Any positive value counts as true, e.g. novaluecalc 2 gives true; the exclude
                // column (16) feeds glibrary the same way.
                val novalue = cursor.getInt(15) > 0
                val glibrary = cursor.getInt(16) > 0
                val date = cursor.getDouble(17)
                val gameHas = cursor.getInt(5)
                val manualHas = cursor.getInt(6)
                val boxHas = cursor.getInt(7)
                val staticHidden = cursor.getInt(11) > 0
                val sealedHas = cursor.getInt(27)
                // Unlike the other flags, wanted is true only for exactly 1; a stored 2 reads as
                // not wanted.
                val isWanted = cursor.getInt(4) == 1
                val userHas1 = cursor.getInt(8)
                val userHas2 = cursor.getInt(9)
                val userHas3 = cursor.getInt(10)
                val userPriceA = cursor.getInt(18)
                val userPriceB = cursor.getInt(19)
                val userPriceC = cursor.getInt(20)
                val userPriceSealed = cursor.getInt(28)
                val rarity = cursor.getInt(21)
                val currency = cursor.getString(22)
                val shared = cursor.getInt(23) > 0
                val userValueChangedOn = cursor.getDouble(24)

                var userGameValue: GameValue? = null

                // A user value is created only if one of these fields is above 0. The safe call
                // below then sets changedOn only when one was created.
                if (userPriceA > 0 || userPriceB > 0 || userPriceC > 0 || rarity > 0 || userPriceSealed > 0) {
                    userGameValue = GameValue(userPriceA.toDouble(), userPriceB.toDouble(), userPriceC.toDouble(), userPriceSealed.toDouble(), rarity, currency, shared)
                }
                userGameValue?.changedOn = userValueChangedOn

                // Columns 34 to 38 come from the outer left join, so a game without a GameInfo row
                // still gets an object here; it is reduced to null below when isEmpty reports
                // nothing set.
                var info: GameInfo? = GameInfo(cursor.getString(34), cursor.getInt(35), cursor.getString(36), cursor.getInt(37), cursor.getInt(38))
                // Seven Default-region entries are always added, one per item, even when the count
                // is 0. Entries for other regions are appended later by
                // loadNonDefaultGameQuantities.
                val manualQuantities = mutableListOf<GameQuantity>()
                manualQuantities.add(GameQuantity(GameRegion.Default, GameQuantity.Item.Game, gameHas))
                manualQuantities.add(GameQuantity(GameRegion.Default, GameQuantity.Item.Manual, manualHas))
                manualQuantities.add(GameQuantity(GameRegion.Default, GameQuantity.Item.Box, boxHas))
                manualQuantities.add(GameQuantity(GameRegion.Default, GameQuantity.Item.Sealed, sealedHas))
                manualQuantities.add(GameQuantity(GameRegion.Default, GameQuantity.Item.U1, userHas1))
                manualQuantities.add(GameQuantity(GameRegion.Default, GameQuantity.Item.U2, userHas2))
                manualQuantities.add(GameQuantity(GameRegion.Default, GameQuantity.Item.U3, userHas3))
                val prices = mutableMapOf<GameRegion, GameWorth>(GameRegion.Default to GameWorth(price, priceBoxed, priceSealed))
                if (info?.isEmpty() == true) info = null
                // Argument order follows the Game constructor: name 0, publisher 1, mediaid 13,
                // rating 2, release date 29, then pid, pidSecondary and wiki from 30 to 32. The
                // source column 12 is not read. changedOn comes from the games or UserGames row,
                // not from UserGameValue.
                result.add(Game(cursor.getString(0), cursor.getString(1), cursor.getInt(13), cursor.getInt(2), price, priceBoxed, priceSealed, cursor.getInt(29), cursor.getString(30), cursor.getString(31), cursor.getString(32), type, listname, novalue, glibrary, prices, userGameValue, manualQuantities, staticHidden, isWanted, info).apply {
                    changedOn = date
                })
            }
        }
        // Both loaders change the Game objects already in result, so they must run before
        // completion hands the list out.
        loadNonDefaultGameQuantities(result)
        loadPGGameValues(result)
        completion(result)
    }
}

/**
 * Appends quantity rows to the matching game by mediaId. Rows with an unknown region or item code,
 * or whose mediaId is not in the list, are skipped. Each row does a linear search, so cost grows
 * with rows times games. DISTINCT removes only exact duplicates, so two rows that differ only in
 * value are both appended.
 */
private fun DBHandler.loadNonDefaultGameQuantities(games: ArrayList<Game>) {
    if (dbRead?.isOpen != true) return
    val cursor = dbRead?.safeRawQuery("SELECT DISTINCT mediaid, region, item, value FROM quantities")
    cursor?.use { it ->
        while (it.moveToNext()) {
            val mediaId = it.getInt(0)
            val regionRaw = it.getInt(1)
            val itemRaw = it.getInt(2)
            val value = it.getInt(3)
            val region = GameRegion.fromDbValue(regionRaw) ?: continue
            val item = GameQuantity.Item.fromDbValue(itemRaw) ?: continue
            val game = games.firstOrNull { return@firstOrNull it.mediaId == mediaId } ?: continue
            game.quantities?.add(GameQuantity(region, item, value))
        }
    }
}

/**
 * An empty reference list returns at once and leaves every table untouched.
 */
fun DBHandler.updateContentFromReferenceDatabase(referenceGames: List<ReferenceDBGame>) {
    if (referenceGames.isEmpty()) return
    val region = Preferences.region().releaseRegion()
    // pkFilter is the numeric region code used to pick PGGameValue rows for the preferred release
    // region.
    val pkFilter = when (region) {
        ReleaseRegion.PalEurope -> GameRegion.PAL.dbValue()
        ReleaseRegion.NtscUS -> GameRegion.NTSC.dbValue()
    }
    val inserts = mutableListOf<String>()
    // Rows are batched into multi-row INSERTs, e.g. 250 reference games become three statements of
    // 100, 100 and 50 tuples.
    val maxChunkSize = 100
    val chunks = referenceGames.chunked(maxChunkSize)
    for (chunk in chunks) {
        // Rating and price start as 0 and are filled by the UPDATEs below. Name and publisher are
        // escaped; releaseDate is quoted as is. pid, pidSecondary and wiki go through fieldName,
        // so a null becomes SQL NULL. mediaId and mediaTypeRaw are inlined unquoted.
        val values = chunk.map { "(${it.mediaId}, '${it.name.sqliteEscape()}', '${it.publisher.sqliteEscape()}', 0, 0, '${it.releaseDate}', ${fieldName(it.pid, includeMarks = true)}, ${fieldName(it.pidSecondary, includeMarks = true)}, ${fieldName(it.wiki, includeMarks = true)}, ${it.mediaTypeRaw})" }
        inserts.add(values.joinToString(", "))
    }
    // The staging table is recreated on each call. The mediaid index serves the many correlated
    // subqueries that match on mediaid.
    executeQuery(
        arrayOf(
        "DROP TABLE IF EXISTS dbRefGames",
        "CREATE TABLE dbRefGames (mediaid INTEGER, name VARCHAR, publisher VARCHAR, rating INTEGER, price INTEGER, releaseDate INTEGER, pid VARCHAR DEFAULT NULL, pidSecondary VARCHAR DEFAULT NULL, wiki VARCHAR DEFAULT NULL, mediaType INTEGER DEFAULT(0))",
        "CREATE INDEX idx_mediaid on dbRefGames (mediaid)"
    )
    )
    executeQuery(inserts.map {
        "INSERT INTO dbRefGames (mediaid, name, publisher, rating, price, releaseDate, pid, pidSecondary, wiki, mediaType) VALUES $it"
    }.toTypedArray())
    // Rows with no PGGameValue entry for the region get NULL price and rating, because the
    // subquery returns no row.
    executeQuery(
        arrayOf(
            "UPDATE dbRefGames SET price = (SELECT PGGameValue.priceA from PGGameValue WHERE PGGameValue.region = $pkFilter AND dbRefGames.mediaId = PGGameValue.mediaid)",
            "UPDATE dbRefGames SET rating = (SELECT PGGameValue.rarity from PGGameValue WHERE PGGameValue.region = $pkFilter AND dbRefGames.mediaId = PGGameValue.mediaid)",
        )
    )
    // With fewer than 10 staged rows, games is left unchanged and dbRefGames stays until the next
    // call drops it.
    if (refGamesCount() < 10) return
    // Order matters. First, games not in the reference set are deleted and new reference rows are
    // inserted. Next, WANTED and STAT_C, B, M and U1 to U3 are copied from user games with the
    // same name. Only then are those user games renamed with a ' custom' suffix, so the name-based
    // copy has already run. After the delete every remaining game has a dbRefGames row, so the
    // unfiltered updates of name, price, rating and mediaType always find a value.
    executeQuery(
        arrayOf(
            "DELETE FROM games WHERE mediaid not in (select mediaid from dbRefGames) OR mediaid IS NULL",
            "INSERT INTO games (mediaid, name, publisher, rating, price, releaseDate) SELECT mediaid, name, publisher, rating, price, releaseDate FROM dbRefGames where dbRefGames.mediaid not in (select mediaid from games)",
            "UPDATE games SET WANTED = (select ug.wanted from usergames ug where games.name = ug.name) WHERE name in (SELECT name from usergames)",
            "UPDATE games SET STAT_C = (select ug.STAT_C from usergames ug where games.name = ug.name) WHERE name in (SELECT name from usergames)",
            "UPDATE games SET STAT_B = (select ug.STAT_B from usergames ug where games.name = ug.name) WHERE name in (SELECT name from usergames)",
            "UPDATE games SET STAT_M = (select ug.STAT_M from usergames ug where games.name = ug.name) WHERE name in (SELECT name from usergames)",
            "UPDATE games SET STAT_U1 = (select ug.STAT_U1 from usergames ug where games.name = ug.name) WHERE name in (SELECT name from usergames)",
            "UPDATE games SET STAT_U2 = (select ug.STAT_U2 from usergames ug where games.name = ug.name) WHERE name in (SELECT name from usergames)",
            "UPDATE games SET STAT_U3 = (select ug.STAT_U3 from usergames ug where games.name = ug.name) WHERE name in (SELECT name from usergames)",
            "UPDATE usergames set name = name || ' custom' WHERE name in (select name from dbRefGames)", //Dont overwrite usergames
            "UPDATE games SET name = (select dg.name from dbRefGames dg where games.mediaid = dg.mediaid)",
            "UPDATE games SET PRICE = (select dg.price from dbRefGames dg where games.mediaid = dg.mediaid)",
            "UPDATE games SET RATING = (select dg.rating from dbRefGames dg where games.mediaid = dg.mediaid)",
            "UPDATE games SET publisher = (select dg.publisher from dbRefGames dg where games.mediaid = dg.mediaid) WHERE mediaid in (SELECT mediaid from dbRefGames)",
            "UPDATE games SET releaseDate = (select dg.releaseDate from dbRefGames dg where games.mediaid = dg.mediaid) WHERE mediaid in (SELECT mediaid from dbRefGames)",
            "UPDATE games SET pid = (select dg.pid from dbRefGames dg where games.mediaid = dg.mediaid) WHERE mediaid in (SELECT mediaid from dbRefGames)",
            "UPDATE games SET pidSecondary = (select dg.pidSecondary from dbRefGames dg where games.mediaid = dg.mediaid) WHERE mediaid in (SELECT mediaid from dbRefGames)",
            "UPDATE games SET wiki = (select dg.wiki from dbRefGames dg where games.mediaid = dg.mediaid) WHERE mediaid in (SELECT mediaid from dbRefGames)",
            "UPDATE games SET mediaType = (select dg.mediaType from dbRefGames dg where games.mediaid = dg.mediaid)",
            "DROP TABLE dbRefGames"
        ))
}

/**
 * Both value tables are emptied and refilled. Each insert starts with a constant placeholder row
 * with mediaid 0 and region 1, and the caller's statement text is appended after it, so that text
 * must continue the six-column select. The delete before each insert removes the placeholder left
 * by the previous one.
 */
fun DBHandler.updateGamesPricingAndRating(pgListingStatements: List<String>, averageListingStatements: List<String>) {
    val region = Preferences.region().releaseRegion()
    val pkFilter = when (region) {
        ReleaseRegion.PalEurope -> GameRegion.PAL.dbValue()
        ReleaseRegion.NtscUS -> GameRegion.NTSC.dbValue()
    }
    val statements = mutableListOf<String>()
    statements.add("DELETE FROM PGGameValue")
    for (cStatement in pgListingStatements) {
        statements.add("DELETE FROM PGGameValue WHERE mediaid = 0")
        statements.add("INSERT INTO PGGameValue (mediaid, priceA, priceB, rarity, PriceSealed, region) SELECT 0 AS 'mediaid', 1 AS 'PriceA', 1 AS 'PriceB', 1 as 'rarity', 1 as 'priceSealed', 1 as 'region' $cStatement")
    }
    // Values are copied only for games that have a row in the preferred region, so other games
    // keep their current price, rating, boxed and sealed prices.
    statements.add("UPDATE games SET price = (select PG.PriceA from PGGameValue PG where games.mediaid = PG.mediaid AND region = $pkFilter) WHERE games.mediaid IN (SELECT mediaid from PGGameValue WHERE region = $pkFilter)")
    statements.add("UPDATE games SET rating = (select PG.rarity from PGGameValue PG where games.mediaid = PG.mediaid AND region = $pkFilter) WHERE games.mediaid IN (SELECT mediaid from PGGameValue WHERE region = $pkFilter)")
    statements.add("UPDATE games SET priceBoxed = (select PG.PriceB from PGGameValue PG where games.mediaid = PG.mediaid AND region = $pkFilter) WHERE games.mediaid IN (SELECT mediaid from PGGameValue WHERE region = $pkFilter)")
    statements.add("UPDATE games SET priceSealed = (select PG.priceSealed from PGGameValue PG where games.mediaid = PG.mediaid AND region = $pkFilter) WHERE games.mediaid IN (SELECT mediaid from PGGameValue WHERE region = $pkFilter)")
    statements.add("DELETE FROM OnlineGameValue")
    for (cStatement in averageListingStatements) {
        statements.add("DELETE FROM OnlineGameValue WHERE mediaid = 0")
        statements.add("INSERT INTO OnlineGameValue (mediaid, priceA, priceB, priceC, rarity, priceSealed) SELECT 0 AS 'mediaid', 1 AS 'PriceA', 1 as 'PriceB', 1 as 'PriceC', 1 as 'rarity', 1 as 'PriceSealed' $cStatement")
    }
    // All statements go to executeQuery as one array, in the order built above.
    executeQuery(statements.toTypedArray())
}

/**
 * Returns 0 when no cursor is returned.
 */
private fun DBHandler.refGamesCount(): Int {
    val cursor = dbRead?.safeRawQuery("SELECT COUNT(*) FROM dbRefGames")
    return cursor?.use { it.moveToFirst(); it.getInt(0) } ?: 0
}

/**
 * A null field becomes unquoted NULL. With includeMarks the text is escaped before quoting;
 * without it the text is quoted unescaped. Callers in this file always pass true.
 */
private fun fieldName(field: String?, includeMarks: Boolean = false): String {
    if (field == null) return "NULL"
    return if (includeMarks) "'${field.sqliteEscape()}'"  else "'${field}'"
}
