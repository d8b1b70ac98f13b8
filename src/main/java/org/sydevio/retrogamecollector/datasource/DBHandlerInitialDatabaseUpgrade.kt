/*
 * Brings an existing SQLite database up to the current table layout by running one step per table
 * in a fixed order. Each step builds a list of SQL statements and hands it to executeQuery. The
 * ALTER statements add or drop columns that a CREATE statement in the same list may already
 * define, so one step serves both new and older databases. Some steps also move data: legacy owned
 * codes become STAT flags, media IDs are filled in by name, and old rating and price columns
 * become UserGameValue rows.
 */
package org.sydevio.retrogamecollector.datasource

import org.sydevio.retrogamecollector.model.GameRegion
import org.sydevio.retrogamecollector.util.safeRawQuery
import org.sydevio.retrogamecollector.viewmodel.GamePricingViewModel

/**
 * Bring the database to the latest scheme.
 */
internal fun DBHandler.initialDatabaseUpgrade() {
    // checkDBGames runs first so that games has its mediaid column filled before checkDBGameInfo
    // looks names up in it.
    checkDBGames()
    checkDBUserGames()
    // Must follow checkDBGames and checkDBUserGames, because it copies their mediaid values into
    // GameInfo by matching names.
    checkDBGameInfo()
    // Reads the rating and price columns of UserGames, which checkDBUserGames leaves in place.
    checkDBUserGameValue()
    checkDBOnlineGameValue()
    checkDBPGGameValue()
    checkDBSyncDeletions()
    checkDBLists()
    checkDBListGames()
    checkDBGraphHistory()
    checkDBBudgetTransactions()
}

private fun DBHandler.checkDBGames() {
    // The owned code is split into flags before it is reset. For owned = 2, STAT_C and STAT_M
    // become 1, STAT_B stays 0, and then owned becomes -1. Because -1 matches none of the IN
    // lists, a later run leaves the flags alone. The ATTACH string also holds the UPDATE that
    // copies mediaid from the reference games table by name, so that copy depends on dbref being
    // attached; the DETACH after it removes the attachment.
    val sql = arrayOf(
        "ALTER TABLE games ADD cat1 VARCHAR",
        "ALTER TABLE games ADD mediaid INTEGER DEFAULT 0",
        "ALTER TABLE games ADD synccollection INTEGER DEFAULT 0",
        "ALTER TABLE games ADD STAT_C INTEGER DEFAULT 0",
        "ALTER TABLE games ADD STAT_M INTEGER DEFAULT 0",
        "ALTER TABLE games ADD STAT_B INTEGER DEFAULT 0",
        "ALTER TABLE games ADD STAT_U1 INTEGER DEFAULT 0",
        "ALTER TABLE games ADD STAT_U2 INTEGER DEFAULT 0",
        "ALTER TABLE games ADD STAT_U3 INTEGER DEFAULT 0",
        "ALTER TABLE games ADD STAT_S INTEGER DEFAULT 0",
        "ALTER TABLE games DROP ChangeDate",
        "ALTER TABLE games ADD NOVALUECALC INTEGER DEFAULT 0",
        "ALTER TABLE games ADD changedon INTEGER DEFAULT 0",
        "UPDATE games set STAT_C = 1 WHERE owned IN (1,2,3)",
        "UPDATE games set STAT_M = 1 WHERE owned IN (2,3)",
        "UPDATE games set STAT_B = 1 WHERE owned IN (3)",
        "UPDATE games set owned = -1 where owned >= 0 ",
        "UPDATE games set changedon = 1 where changedon = 0 AND (STAT_C = 1 OR wanted = 1 OR STAT_M = 1 OR STAT_B = 1 OR STAT_U1 = 1 OR STAT_U2 = 1 OR STAT_U3 = 1) ",
        "ATTACH DATABASE '" + databasePath(DBHandler.REFDB_PREFIX) + "' AS dbref;" +
                "UPDATE games SET mediaid = (select dg.mediaid from dbref.games dg where games.name = dg.name);",
        "DETACH DATABASE dbref")
    executeQuery(sql, false)
}

/**
 * GameInfo rows get their mediaid by name. The first lookup uses games and yields 0 when there is
 * no match. The second runs only on rows still at 0 and uses UserGames, where no match yields
 * NULL. The table is then rebuilt without the name column, and rows with a NULL mediaid are
 * deleted, so a row whose name is in neither table is lost. The rebuild must come after both
 * lookups, since afterwards no name is left to match on.
 */
private fun DBHandler.checkDBGameInfo() {
    val sql = arrayOf(
        "CREATE TABLE IF NOT EXISTS GameInfo (mediaid INTEGER DEFAULT 0, note VARCHAR, amount INTEGER, cartinfo VARCHAR, condition INTEGER, changedon INTEGER DEFAULT 0, migrated INTEGER DEFAULT 0)",
        "ALTER TABLE GameInfo ADD mediaid INTEGER DEFAULT 0",
        "ALTER TABLE GameInfo ADD changedon INTEGER DEFAULT 0",
        "ALTER TABLE GameInfo ADD cartinfo VARCHAR",
        "ALTER TABLE GameInfo ADD condition INTEGER",
        "UPDATE GameInfo SET mediaid = ifnull((select dg.mediaid from games dg where GameInfo.name = dg.name), 0) WHERE mediaid = 0",
        "UPDATE GameInfo SET mediaid = (select dg.mediaid from UserGames dg where GameInfo.name = dg.name) WHERE mediaid = 0",
        "CREATE TABLE GameInfoTMP (mediaid INTEGER, note VARCHAR, amount INTEGER, cartinfo VARCHAR, condition INTEGER, changedon INTEGER DEFAULT 0, migrated INTEGER DEFAULT 0)",
        "INSERT INTO GameInfoTMP (mediaid, note, amount, cartinfo, condition, changedon, migrated)" +
                " SELECT mediaid, note, amount, cartinfo, condition, changedon, migrated FROM GameInfo",
        "DELETE FROM GameInfoTMP WHERE mediaid IS NULL",
        "DROP TABLE GameInfo",
        "ALTER TABLE GameInfoTMP RENAME TO GameInfo",
    )
    executeQuery(sql)
}

/**
 * UserGames gets the same owned-to-flag conversion as games, after which the owned column is
 * dropped. The CREATE already holds the current columns, so the ALTERs only matter for tables with
 * older layouts.
 */
private fun DBHandler.checkDBUserGames() {
    val sql = arrayOf(
        "CREATE TABLE UserGames (" +
                "mediaid INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, publisher VARCHAR, " +
                "rating INTEGER, price INTEGER, wanted INTEGER DEFAULT 0, STAT_C INTEGER DEFAULT 0, STAT_M INTEGER DEFAULT 0, STAT_B INTEGER DEFAULT 0, " +
                "STAT_U1 INTEGER DEFAULT 0, STAT_U2 INTEGER DEFAULT 0, STAT_U3 INTEGER DEFAULT 0, STAT_S INTEGER DEFAULT 0, NOVALUECALC INTEGER DEFAULT 0, " +
                "cat1 VARCHAR, changedon INTEGER DEFAULT 0" +
                ")",
        "ALTER TABLE UserGames DROP synccollection INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD STAT_C INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD STAT_M INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD STAT_B INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD STAT_U1 INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD STAT_U2 INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD STAT_U3 INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD STAT_S INTEGER DEFAULT 0",
        "ALTER TABLE UserGames DROP ChangeDate",
        "ALTER TABLE UserGames DROP synccollection",
        "ALTER TABLE UserGames ADD NOVALUECALC INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD cat1 VARCHAR",
        "ALTER TABLE UserGames ADD mediaid INTEGER DEFAULT 0",
        "ALTER TABLE UserGames ADD changedon INTEGER DEFAULT 0",
        "UPDATE UserGames set STAT_C = 1 WHERE owned IN (1,2,3)",
        "UPDATE UserGames set STAT_M = 1 WHERE owned IN (2,3)",
        "UPDATE UserGames set STAT_B = 1 WHERE owned IN (3)",
        "UPDATE UserGames set owned = -1 where owned >= 0 ",
        "ALTER TABLE UserGames DROP owned"
    )
    executeQuery(sql)
    // The copy lists no mediaid, so every row, not only those at 0, receives a fresh
    // auto-increment value.
    if (shouldGenerateMediaId()) {
        // Some media IDs are zero, so re-create the table to let the auto increment assign new ones.
        val upgradeMediaId = arrayOf(
            "CREATE TABLE UserGamesTMP (mediaid INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, publisher VARCHAR, " +
                    "rating INTEGER, price INTEGER, wanted INTEGER DEFAULT 0, STAT_C INTEGER DEFAULT 0, STAT_M INTEGER DEFAULT 0, STAT_B INTEGER DEFAULT 0, " +
                    "STAT_U1 INTEGER DEFAULT 0, STAT_U2 INTEGER DEFAULT 0, STAT_U3 INTEGER DEFAULT 0, STAT_S INTEGER DEFAULT 0, NOVALUECALC INTEGER DEFAULT 0, " +
                    "cat1 VARCHAR, changedon INTEGER DEFAULT 0" +
                    ")",
            "INSERT INTO UserGamesTMP (name, publisher, rating, price, wanted, STAT_C, STAT_M, STAT_B, STAT_U1, STAT_U2, STAT_U3, STAT_S, NOVALUECALC, cat1, changedon)" +
                    " SELECT name, publisher, rating, price, wanted, STAT_C, STAT_M, STAT_B, STAT_U1, STAT_U2, STAT_U3, STAT_S, NOVALUECALC, cat1, changedon FROM UserGames",
            "DROP TABLE UserGames",
            "ALTER TABLE UserGamesTMP RENAME TO UserGames")
        executeQuery(upgradeMediaId)
    }
    // Lifts every ID below one million by one million, so 5 becomes 1000005. IDs already at or
    // above 1000000 are untouched, so a repeated run changes nothing.
    executeQuery("UPDATE UserGames SET mediaid = mediaid + 1000000 WHERE mediaid < 1000000")
    // Rows never stamped get changedon 1, the same marking that flagged rows in games receive.
    executeQuery("UPDATE UserGames set changedon = 1 where changedon = 0")
}

/**
 * If any of the media IDs that are inserted should be replaced by an autogenerated value.
 *
 * @return If we should generate.
 */
private fun DBHandler.shouldGenerateMediaId(): Boolean {
    // Stays false when dbRead is null or the query yields no cursor, so no rebuild happens in
    // those cases.
    var generate = false
    dbRead?.let { db ->
        db.safeRawQuery("select mediaid from UserGames")?.use {
            while (it.moveToNext()) {
                // One zero ID is enough, so the scan stops there.
                if (it.getInt(0) == 0) {
                    generate = true
                    break
                }
            }
        }
    }
    return generate
}

/**
 * For each UserGames row with a positive rating or price, derives manual and boxed prices for the
 * default region and queues one UserGameValue insert. mediaid is left out of the insert, so as an
 * INTEGER PRIMARY KEY SQLite assigns it.
 */
private fun DBHandler.checkDBUserGameValue() {
    val sql = arrayOf(
        "CREATE TABLE IF NOT EXISTS UserGameValue (mediaid INTEGER PRIMARY KEY NOT NULL, priceA INTEGER, priceB INTEGER, priceC INTEGER, rarity INTEGER, currency VARCHAR, pushonline INTEGER, changedon INTEGER DEFAULT 0, shared INTEGER DEFAULT 0, name VARCHAR)",
        "ALTER TABLE UserGameValue ADD changedon INTEGER DEFAULT 0",
        "ALTER TABLE UserGameValue ADD shared INTEGER DEFAULT 0"
    )
    executeQuery(sql)
    val migrateSql = ArrayList<String>()
    // Without a readable database or cursor, the step returns after the table changes and skips
    // the migration.
    val cursor = dbRead?.safeRawQuery("select ifnull(name,''), rating, price from UserGames WHERE rating > 0 or price > 0")
        ?: return
    cursor.use { r ->
        while (r.moveToNext()) {
            // ifnull in the query turns a missing name into an empty string.
            val name = r.getString(0)
            val rating: Double = r.getInt(1).toDouble()
            val priceBoxed = r.getInt(2)
            val d = GamePricingViewModel(rating, priceBoxed, 0.0, 0.0, app, false, false, false, false, false)
            val priceManual: Double = d.priceManual(GameRegion.Default)
            val priceBoxed2: Double = d.priceBoxed(GameRegion.Default)
            // Columns map as priceA = rating, priceB = manual price, priceC = boxed price and
            // rarity = the raw price column, with currency fixed to USD. Single quotes in the name
            // are doubled, so Kid's Quest is written as 'Kid''s Quest'.
            val query =
                "INSERT INTO UserGameValue (name, priceA, priceB, priceC, rarity, currency, pushonline) " +
                        "VALUES ('" + name.replace("'", "''") + "', " + rating + ", " + priceManual + ", " + priceBoxed2 + ", " + priceBoxed + ", 'USD', 0)"
            migrateSql.add(query)
        }
    }
    // The inserts run only after use has closed the cursor.
    executeQuery(migrateSql)
}

/**
 * Created only if missing; existing rows and columns stay as they are.
 */
private fun DBHandler.checkDBOnlineGameValue() {
    val sql =
        "CREATE TABLE IF NOT EXISTS OnlineGameValue (mediaid INTEGER PRIMARY KEY  NOT NULL, priceA INTEGER, priceB INTEGER, priceC INTEGER, rarity INTEGER, pushonline INTEGER)"
    executeQuery(sql)
}

private fun DBHandler.checkDBPGGameValue() {
    val sql =
        "CREATE TABLE IF NOT EXISTS PGGameValue (mediaid INTEGER PRIMARY KEY  NOT NULL, priceA INTEGER, priceB INTEGER, rarity INTEGER)"
    executeQuery(sql)
}

/**
 * When the drops succeed, each run removes the older SyncDel table and leaves SyncDeletions empty.
 */
private fun DBHandler.checkDBSyncDeletions() {
    val sql = arrayOf(
        "DROP TABLE SyncDel",
        "DROP TABLE SyncDeletions",
        "CREATE TABLE IF NOT EXISTS SyncDeletions (sync VARCHAR)"
    )
    executeQuery(sql)
}

/**
 * exclude is not in the CREATE, so new and old tables alike get it only from the ALTER.
 */
private fun DBHandler.checkDBLists() {
    val sql = arrayOf(
        "CREATE TABLE IF NOT EXISTS Lists (listID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, listName VARCHAR, changedon INTEGER DEFAULT 0)",
        "ALTER TABLE Lists ADD exclude INTEGER",
        "ALTER TABLE Lists ADD changedon INTEGER DEFAULT 0"
    )
    executeQuery(sql)
}

/**
 * The composite key lets a game appear at most once per list.
 */
private fun DBHandler.checkDBListGames() {
    val sql = arrayOf(
        "CREATE TABLE IF NOT EXISTS ListGames (listID INTEGER NOT NULL, mediaID INTEGER NOT NULL, changedon INTEGER DEFAULT 0, PRIMARY KEY (listID, mediaID))",
        "ALTER TABLE ListGames ADD changedon INTEGER DEFAULT 0"
    )
    executeQuery(sql)
}

/**
 * begin is the key, so there is one history row per begin value.
 */
private fun DBHandler.checkDBGraphHistory() {
    val sql =
        "CREATE TABLE IF NOT EXISTS GraphHistory (begin DATETIME PRIMARY KEY NOT NULL, gamecount INTEGER, collvalue INTEGER, remainingcount INTEGER)"
    executeQuery(sql)
}

/**
 * Created only when missing; each transaction gets its own auto-increment ID.
 */
private fun DBHandler.checkDBBudgetTransactions() {
    val sql =
        "CREATE TABLE IF NOT EXISTS BudgetTransactions (transactionid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, mediaid INTEGER, dateValue INTEGER, cost DOUBLE, comment VARCHAR, copies INTEGER, currency VARCHAR, changedon INTEGER DEFAULT 0)"
    executeQuery(sql)
}
