// Stand-in for the app's query host, sync host, media hosts, barcode data host, account pages and Wikipedia
// summaries: a small HTTP server on a free loopback port that answers every address the app names from its own data.
package org.sydevio.retrogamecollector.standin

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.sydevio.retrogamecollector.standin.StandInData.Game

/**
 * Requests arrive as /<original host>/<original path>?<original query> (see [StandInAddress]). Start it with [start]
 * (tests, launcher) or [main] (README command).
 */
object StandInServer {
    private class Reply(val status: Int, val body: ByteArray, val type: String)
    private class Request(val host: String, val path: String, val query: Map<String, String>, val body: String)

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var accounts = StandInAccounts()
    private var startedAt = 0L
    private val cache = Collections.synchronizedMap(HashMap<String, ByteArray>())
    /** "METHOD host/path" of every request answered since the last start, for tests. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var baseUrl = ""
        private set
    /** Where the server's own pictures and pages live (a host segment of its own, like every other address). */
    private val own get() = "$baseUrl/stand-in"

    /** Starts the server on a free loopback port, sets [StandInAddress.property] to it and returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server != null) return baseUrl
        executor = Executors.newFixedThreadPool(4) { Thread(it, "stand-in-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(executor)
            start()
        }
        accounts = StandInAccounts()
        calls.clear()
        startedAt = System.currentTimeMillis() / 1000
        baseUrl = "http://127.0.0.1:${server!!.address.port}"
        System.setProperty(StandInAddress.property, baseUrl)
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        if (System.getProperty(StandInAddress.property) == baseUrl) System.clearProperty(StandInAddress.property)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimStart('/')
        val query = (exchange.requestURI.rawQuery ?: "").let { decodeForm(it) }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = Request(path.substringBefore('/'), path.substringAfter('/', ""), query, body)
        calls.add("${exchange.requestMethod} ${request.host}/${request.path}")
        val reply = try {
            route(request) ?: text(404, "not found")
        } catch (e: Throwable) {
            text(500, "stand-in failed: $e")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun decodeForm(text: String) = text.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    private fun text(status: Int, body: String, type: String = "text/plain; charset=utf-8") = Reply(status, body.toByteArray(), type)
    private fun json(value: Any, status: Int = 200) = text(status, (value as? JsonObject)?.toJsonString() ?: (value as JsonArray<*>).toJsonString(), "application/json")
    private fun png(bytes: ByteArray) = Reply(200, bytes, "image/png")
    private fun html(title: String, lines: List<String>) = text(200, "<html><head><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>" +
        lines.joinToString("") { "<p>${esc(it)}</p>" } + "</body></html>", "text/html; charset=utf-8")
    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)
    private fun parse(text: String): Any? = Parser.default().parse(StringBuilder(text))
    private fun b64(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    private fun matches(title: String, search: String): Boolean {
        val titleWords = words(title)
        val terms = search.split(" ").filter { it.isNotBlank() }
        val (excluded, wanted) = terms.partition { it.startsWith("-") }
        return wanted.flatMap { words(it) }.let { it.isNotEmpty() && titleWords.containsAll(it) } &&
            excluded.flatMap { words(it) }.none { it in titleWords }
    }

    private fun route(r: Request): Reply? {
        val p = r.path
        var g = listOf<String>()
        fun match(regex: String) = Regex(regex).matchEntire(p)?.groupValues?.also { g = it } != null
        return when {
            p == "v0007/access.php" -> access(r)
            p == "v0007/settings.php" -> settings(r)
            p == "v0007/sync.php" -> (parse(decodeForm(r.body)["JSON"] ?: "") as? JsonArray<*>)?.let { items ->
                json(synchronized(accounts) { accounts.sync(items.filterIsInstance<JsonObject>(), System.currentTimeMillis() / 1000) })
            }
            p == "v0007/GetPGListing.php" -> listing(decodeForm(r.body)["APP"], average = false)
            p == "v0007/GetAverageListing.php" -> listing(decodeForm(r.body)["APP"], average = true)
            p == "v0007/barLookup.php" -> text(200, barcode(r.query["b"] ?: "")?.let { b64(it.title) } ?: "")
            p == "v0007/books.php" -> json(JsonArray(StandInData.books.filter { matches(it.title + " " + it.authors.joinToString(" "), r.query["q"] ?: "") }
                .map { JsonObject(mapOf("title" to it.title, "authors" to JsonArray(it.authors), "publishedDate" to it.publishedDate,
                    "thumbnail" to "$own/img/book/${StandInData.books.indexOf(it)}.png", "description" to it.description)) }))
            p == "v0007/movies.php" -> json(JsonArray(StandInData.movies.filter { r.query["type"] == it.type && matches(it.title, r.query["q"] ?: "") }
                .map { JsonObject(mapOf("title" to it.title, "publishedDate" to it.publishedDate, "description" to it.description,
                    "thumbnail" to "$own/img/movie/${StandInData.movies.indexOf(it)}.png", "poster" to "$own/img/poster/${StandInData.movies.indexOf(it)}.png")) }))
            p == "v0007/auctions.php" -> json(JsonArray(auctions(r.query["name"] ?: "", r.query["region"] ?: "")))
            p == "v0007/auctionWatchLookup.php" -> (parse(r.body) as? JsonArray<*>)?.let { terms ->
                json(JsonArray(terms.filterIsInstance<JsonObject>().flatMap { auctions(it.string("searchTerm") ?: "", it.string("region") ?: "") }.distinct()))
            }
            p == "v0007/and/validate.php" -> json(JsonObject(mapOf("success" to false)))
            match("dbref/v3/db(.+)\\.json") -> StandInData.console(g[1])?.let { console ->
                json(JsonObject(mapOf("games" to JsonArray(StandInData.gamesOf(console.id).map {
                    JsonObject(mapOf("name" to it.name, "publisher" to it.publisher, "mediaid" to it.mediaId, "releaseDate" to it.releaseDate,
                        "pid" to it.pid, "pidSecondary" to null, "wiki" to it.wiki?.let { w -> "https://en.wikipedia.org/wiki/$w" }, "mediaType" to 0))
                }))))
            }
            match("lists/lists(.+)\\.json") -> StandInData.console(g[1])?.let { masterLists(it) }
            match("releases/v1/rel(.+)\\.json") -> recentlyAdded(g[1])
            p == "rgd/v0002/latestArticles.json" -> json(JsonArray(StandInData.articles.sortedByDescending { it.date }.map {
                JsonObject(mapOf("contentType" to it.contentType, "creatorName" to it.creatorName, "title" to it.title,
                    "imageUrl" to "$own/img/rgd/${StandInData.articles.indexOf(it)}.png"))
            }))
            p == "market/books.json" -> market()
            p.startsWith("api/rest_v1/page/summary/") && r.host.endsWith("wikipedia.org") -> wiki(URLDecoder.decode(p.substringAfterLast('/'), "UTF-8"))
            p == "publicstorage/bardata.zip" -> Reply(200, cache.getOrPut(p) { bardata() }, "application/zip")
            match("(.+?)(basepal|base|extended)\\.zip") -> StandInData.console(g[1])?.let {
                Reply(200, cache.getOrPut(p) { consoleZip(it.id, g[2]) }, "application/zip")
            }
            match("([^/]+)/(\\d+)(_PAL)?(_small@2x)?\\.jpg") -> StandInData.game(g[2].toInt())
                ?.takeIf { it.console.equals(g[1], true) && (g[3].isEmpty() || it.pal) }?.let { png(cover(it, g[3].isNotEmpty(), if (g[4].isEmpty()) 2 else 1)) }
            match("([a-z0-9_]+)\\.png") -> png(StandInFiles.placeholder(p, 96, 96))
            match("img/(book|movie|poster|rgd|auction)/(\\d+)\\.png") -> png(StandInFiles.placeholder(p, 60, 90))
            p == "banner/b1.php" -> synchronized(accounts) { userOf(r.query["u"]) }?.let { banner(it) }
            p == "" && r.query["u"] != null -> synchronized(accounts) { userOf(r.query["u"]) }?.let { collectionPage(it) }
            else -> null
        }
    }

    /** The books as one market category, prices from one USD price per book. */
    private fun market() = json(JsonObject(mapOf("categories" to JsonArray(JsonObject(mapOf("name" to "Books",
        "products" to JsonArray(StandInData.books.mapIndexed { i, book ->
            val usd = 10.0 + book.title.length % 15
            JsonObject(mapOf("title" to b64(book.title), "vendor" to book.authors.first(), "priceUSD" to money(usd),
                "priceGBP" to money(usd * 0.8), "priceEUR" to money(usd * 0.92), "priceCAD" to money(usd * 1.36),
                "priceAUD" to money(usd * 1.52), "imageUrl" to "$own/img/book/$i.png", "description" to b64(book.description),
                "productUrl" to "$own/img/book/$i.png"))
        })))))))

    private fun access(r: Request): Reply? {
        val body = parse(r.body) as? JsonObject ?: return null
        return synchronized(accounts) {
            when (body.string("action")) {
                "validateOrCreate" -> json(accounts.login(body["auth"] as? JsonObject))
                "setNickname" -> accounts.account(body["auth"] as? JsonObject)?.let { account -> accounts.settings(account, body)?.let { json(it) } }
                    ?: json(JsonObject(mapOf("result" to "failed")), 401)
                else -> null
            }
        }
    }

    private fun settings(r: Request): Reply {
        val body = parse(r.body) as? JsonObject ?: return text(400, "no JSON")
        return synchronized(accounts) {
            val account = accounts.account(body["auth"] as? JsonObject) ?: return json(JsonObject(mapOf("result" to "unauthorized")), 401)
            accounts.settings(account, body)?.let { json(it) } ?: json(JsonObject(mapOf("result" to "failed")), 400)
        }
    }

    /** Price guide rows per game, NTSC (region 0) and PAL (region 1), or average listing values; chunks of 100 rows. */
    private fun listing(app: String?, average: Boolean): Reply? {
        val console = StandInData.console(app ?: "") ?: return null
        val rows = StandInData.gamesOf(console.id).flatMap { g ->
            if (average) {
                val sold = StandInData.listings.filter { it.currency == "USD" && gameOf(it, console) == g }.map { it.price }
                listOf(";${g.mediaId},${money(if (sold.isEmpty()) g.loose else sold.average())},${money(g.boxed)},${money((g.loose + g.boxed) / 2)},${g.rarity},${money(g.sealed)}")
            } else listOf(0 to 1.0, 1 to 0.9).map { (region, factor) ->
                ";${g.mediaId},${money(g.loose * factor)},${money(g.boxed * factor)},${g.rarity},${money(g.sealed * factor)},$region"
            }
        }
        return text(200, rows.chunked(100).joinToString("-SEP-") { it.joinToString("") })
    }

    /** The game a listing offers: of the games whose name and console it names, the one with the longest name. */
    private fun gameOf(listing: StandInData.Listing, console: StandInData.Console) = StandInData.gamesOf(console.id)
        .filter { matches(listing.title, it.name + " " + console.name) }.maxByOrNull { words(it.name).size }

    private fun barcode(code: String) = code.trimStart('0').takeIf { it.isNotEmpty() }
        ?.let { wanted -> StandInData.barcodes.firstOrNull { it.upc.trimStart('0') == wanted } }

    private fun auctions(search: String, region: String) = StandInData.listings.filter { it.region == region && matches(it.title, search) }.map {
        JsonObject(mapOf("title" to it.title, "price" to it.price, "currency" to it.currency,
            "imageUrl" to "$own/img/auction/${it.id}.png", "auctionUrl" to "$own/auction/${it.id}", "addedOn" to (startedAt - it.daysAgo * 86400L).toInt()))
    }

    /** One list per series (tag SERIES) and the launch-year games. */
    private fun masterLists(console: StandInData.Console): Reply {
        val games = StandInData.gamesOf(console.id)
        val series = games.filter { it.series != null }.groupBy { it.series!! }.filter { it.value.size > 1 }.map { (name, members) ->
            JsonObject(mapOf("name" to "$name series", "media" to JsonArray(members.map { it.mediaId }), "tag" to "SERIES"))
        }
        val launch = games.filter { it.releaseDate / 10000 == console.launchYear }
        return json(JsonArray(series + if (launch.isEmpty()) listOf() else listOf(JsonObject(mapOf("name" to "Launch titles",
            "media" to JsonArray(launch.map { it.mediaId }))))))
    }

    private fun recentlyAdded(console: String): Reply? {
        val games = if (console == "ALL") StandInData.games else StandInData.console(console)?.let { StandInData.gamesOf(it.id) } ?: return null
        return json(JsonArray(games.sortedWith(compareByDescending<Game> { it.addedOn }.thenBy { it.mediaId }).take(10).map {
            JsonObject(mapOf("title" to it.name, "addedOn" to it.addedOn, "releaseDate" to it.releaseDate, "console" to it.console, "mediaId" to it.mediaId))
        }))
    }

    /**
     * Unlike the Wikipedia REST summary, which returns more fields such as extract, this answers
     * only title and an extract_html sentence built from StandInData. It answers only for games
     * whose URL-decoded wiki title equals the requested one exactly, so a request for
     * Sonic_%26_Knuckles matches the stored Sonic_%26_Knuckles, both decoding to Sonic_&_Knuckles.
     */
    private fun wiki(title: String): Reply? = StandInData.games.firstOrNull { g -> g.wiki?.let { URLDecoder.decode(it, "UTF-8") } == title }?.let { g ->
        json(JsonObject(mapOf("title" to g.name, "extract_html" to "<p><b>${g.name}</b> is a ${g.releaseDate / 10000} video game published by " +
            "${g.publisher} for the ${StandInData.console(g.console)!!.name}.${g.series?.let { " It is part of the $it series." } ?: ""}</p>")))
    }

    private fun cover(game: Game, pal: Boolean, scale: Int) = StandInFiles.placeholder("${game.console}${game.mediaId}", 60 * scale, 80 * scale, pal)

    private fun consoleZip(console: String, kind: String): ByteArray = StandInFiles.zip(StandInData.gamesOf(console).flatMap { g ->
        val pal = kind == "basepal" && g.pal
        if (kind == "extended") listOf("${g.mediaId}.jpg" to StandInFiles.placeholder("${g.console}${g.mediaId}", 360, 480))
        else listOf("${g.mediaId}.jpg" to cover(g, false, 2), "${g.mediaId}_small@2x.jpg" to cover(g, false, 1)) +
            if (pal) listOf("${g.mediaId}_PAL.jpg" to cover(g, true, 2), "${g.mediaId}_PAL_small@2x.jpg" to cover(g, true, 1)) else listOf()
    }.toMap())

    private fun bardata(): ByteArray {
        val codes = StandInData.barcodes.filter { it.inZip }
        return StandInFiles.zip(mapOf("bardata.sqlite" to StandInFiles.sqlite(listOf(
            StandInFiles.Table("MATCHED", "CREATE TABLE MATCHED (barcode TEXT, APP TEXT, mediaid INTEGER)",
                codes.filter { it.mediaId != null }.map { listOf(it.upc, it.console, it.mediaId) }),
            StandInFiles.Table("BARCODES", "CREATE TABLE BARCODES (upc TEXT, title TEXT)", codes.map { listOf(it.upc, b64(it.title)) })
        ))))
    }

    private fun userOf(number: String?) = accounts.accounts.values.firstOrNull { it.number.toString() == number }

    private fun ownedNames(account: StandInAccounts.Account) = accounts.owned(account).mapValues { (app, ids) ->
        ids.map { id -> StandInData.game(id)?.name ?: account.records["$app|game|$id"]?.fields?.string("customname") ?: "#$id" }
    }

    private fun collectionPage(account: StandInAccounts.Account): Reply {
        val title = "Collection of ${account.nickname ?: "collector ${account.number}"}"
        return when (account.privacyLevel) {
            2 -> html(title, listOf("This collection is private."))
            1 -> html(title, ownedNames(account).map { (app, names) -> "$app: ${names.size} games" })
            else -> html(title, ownedNames(account).map { (app, names) -> "$app: ${names.sorted().joinToString(", ")}" })
        }
    }

    /** A 320 x 50 banner with one bar per console, as long as the number of games owned there. */
    private fun banner(account: StandInAccounts.Account): Reply {
        val counts = if (account.privacyLevel == 2) listOf() else accounts.owned(account).values.map { it.size }
        return png(StandInFiles.png(320, 50) { x, y ->
            val bar = (y - 4) / 8
            if (y >= 4 && bar < counts.size && (y - 4) % 8 < 6 && x < 10 + counts[bar] * 20) 0x30a030 else 0x202838
        })
    }

    /** README command: runs the stand-in on its own; the first argument is the port (default: a free one). */
    @JvmStatic
    fun main(args: Array<String>) {
        val base = start(args.firstOrNull()?.toIntOrNull() ?: 0)
        println("Stand-in server at $base (requests: $base/<original host>/<original path>)")
        println("for example: curl '$base/query.collector-api.example/v0007/books.php?q=doom'")
        Thread.currentThread().join()
    }
}
