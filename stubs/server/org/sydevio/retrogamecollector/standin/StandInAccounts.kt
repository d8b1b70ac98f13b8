// Stand-in for the app's sync host: accounts, custom collections, privacy levels and the synced records per user.
package org.sydevio.retrogamecollector.standin

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.Verification
import java.util.UUID

/** Everything the stand-in keeps per user. Callers hold the lock of this object. */
class StandInAccounts {
    class Collection(val console: String, var name: String, var type: String, val uuid: String = UUID.randomUUID().toString())
    class Record(val app: String, val kind: String, val id: String, var fields: JsonObject, var changedOn: Double, var stamp: Long, var seq: Long)
    class Account(val number: Int) {
        val hashes = mutableSetOf<String>()
        val devices = mutableSetOf<String>()
        var nickname: String? = null
        var privacyLevel = 0
        val collections = mutableListOf<Collection>()
        var nextCollection = 1
        val records = LinkedHashMap<String, Record>()
    }

    val accounts = LinkedHashMap<String, Account>()
    /** device id -> record key -> version that device already holds */
    private val delivered = HashMap<String, HashMap<String, Long>>()
    private var seq = 0L

    private val md5 = Regex("^[0-9a-f]{32}$")

    fun wellFormed(auth: JsonObject?) = auth != null && Verification.isValidEmail(auth.string("userID") ?: "") &&
        md5.matches(auth.string("hash") ?: "") && !auth.string("deviceId").isNullOrBlank()

    /** The account the auth object signs in to, or null when it is malformed or has not logged in with that hash. */
    fun account(auth: JsonObject?): Account? =
        if (!wellFormed(auth)) null else accounts[auth!!.string("userID")!!.lowercase()]?.takeIf { auth.string("hash") in it.hashes }

    /** access.php validateOrCreate: any well-formed account logs in (a plain sign-in stand-in); a new address makes a new user. */
    fun login(auth: JsonObject?): JsonObject {
        val reply = JsonObject(mapOf("lok" to false, "couldnotcreateuser" to false, "usernr" to "-1", "wrongcredentials" to false,
            "newusercreated" to false, "newdevice" to false, "incorrectsupplieddata" to false, "iosmigration" to false, "basecheck" to false))
        if (!wellFormed(auth)) return reply.apply { this["incorrectsupplieddata"] = true }
        val key = auth!!.string("userID")!!.lowercase()
        val known = accounts[key]
        val account = known ?: Account(1000 + accounts.size + 1).also { accounts[key] = it }
        account.hashes.add(auth.string("hash")!!)
        reply["lok"] = true
        reply["usernr"] = account.number.toString()
        reply["newusercreated"] = known == null
        reply["newdevice"] = account.devices.add(auth.string("deviceId")!!)
        return reply
    }

    /** settings.php (and access.php setNickname): custom collections, privacy level, nickname. */
    fun settings(account: Account, body: JsonObject): JsonObject? {
        val console = body.string("console")
        val collection = account.collections.firstOrNull { it.console == console }
        val type = body.string("collectionType")?.takeIf { it in listOf("GAME", "MOVIE", "BOOK", "OTHER") }
        val ok = JsonObject(mapOf("result" to "ok"))
        return when (body.string("action")) {
            "getCustomCollections" -> JsonObject(mapOf("collections" to JsonArray(account.collections.map {
                JsonObject(mapOf("console" to it.console, "name" to it.name, "collectionType" to it.type, "uuid" to it.uuid))
            })))
            "addCustomCollection" -> if (type == null || body.string("name").isNullOrBlank()) null else
                Collection("CUSTOM${account.nextCollection++}", body.string("name")!!, type)
                    .also { account.collections.add(it) }.let { JsonObject(mapOf("console" to it.console)) }
            "updateCustomCollection" -> if (collection == null || type == null || body.string("name").isNullOrBlank()) null else
                ok.also { collection.name = body.string("name")!!; collection.type = type }
            "removeCustomCollection" -> if (collection == null) null else ok.also {
                account.collections.remove(collection)
                account.records.values.removeIf { it.app == console }
            }
            "getPrivacyLevel" -> JsonObject(mapOf("privacyLevel" to account.privacyLevel))
            "updatePrivacyLevel" -> (body["level"] as? Int)?.takeIf { it in 0..2 }?.let { account.privacyLevel = it; ok }
            "setNickname" -> body.string("nickname")?.takeIf { it.isNotBlank() }?.let { account.nickname = it; ok }
            else -> null
        }
    }

    // Per kind: the fields the reply carries, as name[=name sent by the app]:type (I number, D decimal, S text,
    // B flag "1"/"0"), the first ones forming the record's key.
    private val shapes = mapOf(
        "game" to (1 to "mediaid:I customname=name:S custompublisher=publisher:S mediaType:S subApp:S noValueCalcInt=noValueCalc:B " +
            "STAT_C:I STAT_M:I STAT_B:I STAT_Sealed:I STAT_U1:I STAT_U2:I STAT_U3:I STAT_S:B STAT_W:B changedon:D vaporizeInt=vaporize:B"),
        "list" to (1 to "listid:I name:S changedon:D vaporizeInt=vaporize:B"),
        "listgame" to (2 to "listid:I mediaid:I changedon:D vaporizeInt=vaporize:B"),
        "usergamevalue" to (1 to "mediaid:I priceA:D priceB:D priceC:D priceSealed:D rarity:I currency:S shared:B changedon:D vaporizeInt=vaporize:B"),
        "gameinfo" to (1 to "mediaid:I note:S amount:I cartinfo:S condition:I userscore:I changedon:D vaporizeInt=vaporize:B"),
        "transaction" to (1 to "transactionid:I mediaid:I date:D cost:D comment:S copies:I currency:S changedon:D vaporizeInt=vaporize:B"),
        "userdefinitions" to (0 to "STAT_U1=primary:S STAT_U2=secondary:S STAT_U3=tertiary:S changedon:D")
    )

    private fun field(obj: JsonObject, name: String) = obj.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    private fun convert(value: Any?, type: Char): Any? = when (type) {
        'I' -> value?.toString()?.toDoubleOrNull()?.toLong()?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
        'D' -> value?.toString()?.toDoubleOrNull()?.let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong() else it }
        'B' -> if (value == true || value?.toString() == "1" || value?.toString().equals("true", true)) "1" else "0"
        else -> value?.toString()
    }

    /**
     * sync.php: stores what the device sends (the newer change wins) and answers with the app's records that changed at
     * or after the given last sync time and that this device does not hold yet.
     */
    fun sync(items: List<JsonObject>, nowSeconds: Long): JsonArray<JsonObject> {
        val auth = items.firstNotNullOfOrNull { it["auth"] as? JsonObject }
        val account = account(auth) ?: return JsonArray(JsonObject(mapOf("authinfo" to login(null).apply {
            if (wellFormed(auth)) { this["incorrectsupplieddata"] = false; this["wrongcredentials"] = true }
        })))
        val app = auth!!.string("app") ?: ""
        val device = auth.string("deviceId")!!
        val held = delivered.getOrPut(device) { HashMap() }
        val since = items.firstNotNullOfOrNull { (it["updateconfirmation"] as? JsonObject)?.let { c -> field(c, "lastSyncTime") } }
            ?.toString()?.toDoubleOrNull()?.toLong()
        for (item in items) {
            for ((kind, value) in item) {
                val (keys, spec) = shapes[kind] ?: continue
                val sent = value as? JsonObject ?: continue
                val fields = JsonObject()
                spec.split(" ").forEach { part ->
                    val (names, type) = part.split(":")
                    val name = names.substringBefore("=")
                    fields[name] = convert(field(sent, names.substringAfter("=")), type[0])
                }
                val id = fields.values.take(keys).joinToString("|")
                val key = "$app|$kind|$id"
                val changedOn = (fields["changedon"] as? Number)?.toDouble() ?: 0.0
                val stored = account.records[key]
                if (stored != null && stored.changedOn > changedOn) continue
                val record = Record(app, kind, id, fields, changedOn, nowSeconds, ++seq)
                account.records[key] = record
                held[key] = record.seq
                if (kind == "game") record.fields["quantities"] = JsonArray((field(sent, "quantities") as? JsonArray<*>)?.filterIsInstance<JsonObject>()?.map { q ->
                    JsonObject(mapOf("mediaid" to fields["mediaid"], "region" to convert(field(q, "rawRegion"), 'I'),
                        "item" to convert(field(q, "rawItem"), 'I'), "value" to convert(field(q, "value"), 'I'), "changedon" to fields["changedon"]))
                } ?: listOf())
            }
        }
        val changed = account.records.filter { (key, record) ->
            record.app == app && (since == null || record.stamp >= since) && held[key] != record.seq
        }
        changed.forEach { (key, record) -> held[key] = record.seq }
        val reply = JsonArray<JsonObject>()
        changed.values.groupBy { it.kind }.forEach { (kind, records) ->
            reply.add(JsonObject(mapOf(kind to JsonArray(records.map { JsonObject(it.fields.filterKeys { k -> k != "quantities" }) }))))
            if (kind == "game") reply.add(JsonObject(mapOf("quantity" to JsonArray(records.flatMap { (it.fields["quantities"] as? JsonArray<*>)?.filterIsInstance<JsonObject>() ?: listOf() }))))
        }
        reply.add(JsonObject(mapOf("syncinfo" to JsonObject(mapOf("lastsync" to (since ?: 0L), "servertime" to nowSeconds)))))
        return reply
    }

    /** The games a user owns per app, from what the user's devices synced. */
    fun owned(account: Account): Map<String, List<Int>> = account.records.values
        .filter { it.kind == "game" && it.fields["vaporizeInt"] != "1" && ((it.fields["STAT_C"] as? Int ?: 0) > 0 ||
            ((it.fields["quantities"] as? JsonArray<*>)?.any { q -> ((q as? JsonObject)?.get("value") as? Int ?: 0) > 0 } == true)) }
        .groupBy({ it.app }, { it.fields["mediaid"] as? Int ?: 0 })
}
