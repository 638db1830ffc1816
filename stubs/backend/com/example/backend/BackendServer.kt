// Replacement for the app's backend server (which can't be had): an HTTP server on 127.0.0.1 that
// keeps users, libraries, unlocks, check-ins, claims and transactions in memory and answers the
// repository's calls under /api/mobile/v1 and /api/user. Point AppConfig's "api_url" at start().
package com.example.backend

import com.example.data.DummyData
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendServer {

    /** Verify-purchase answers unpaid unless test code sets this. */
    @Volatile var paid = false

    /** What GET settings serves, filled by the first start(); tests may change it (e.g. forceUpdateEnabled). */
    val settings = JSONObject()

    /** The port of the last start; start(port) brings a stopped server back there, its state kept. */
    var port = 0
        private set

    private class User(val uid: String, val email: String, var displayName: String, var photoURL: String, val publicId: String) {
        var coins = 0
        var isVip = false
        var vipExpiry = ""
        var adDay = "" // the day adCount (ad unlocks) counts
        var adCount = 0
        var checkInStreak = 0
        var lastCheckInDate = ""
        val claimed = mutableSetOf<String>()
        val unlocked = mutableSetOf<String>()
        val favorites = linkedMapOf<String, Long>()
        val liked = mutableSetOf<String>()
        val history = mutableListOf<JSONObject>()
        val transactions = mutableListOf<JSONObject>()
    }

    private class Reply(val code: Int, val body: ByteArray, val type: String)

    // Requests are handled one at a time on the server's own thread, so the state needs no locks.
    private val users = linkedMapOf<String, User>()
    private val sessions = mutableMapOf<String, JSONObject>()
    private val verified = mutableSetOf<String>()
    private var counter = 0
    private var server: HttpServer? = null
    private var root = ""

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        this.port = s.address.port
        root = "http://127.0.0.1:${this.port}"
        if (settings.length() == 0) fillSettings()
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "$root$M"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun fillSettings() {
        fun pack(id: String, name: String, amount: Int, price: Double, type: String) =
            obj("id" to id, "name" to name, "description" to if (type == "vip") "$amount days of VIP" else "$amount coins",
                "amount" to amount, "price" to price, "type" to type, "googleProductId" to id)
        fun lang(code: String, name: String, country: String) =
            obj("id" to code, "name" to name, "languageCode" to code, "countryCode" to country)
        listOf(
            "siteUrl" to root, "emailLoginEnabled" to true, "googleLoginEnabled" to true,
            "stripeEnabled" to true, "paypalEnabled" to true, "googlePayEnabled" to true,
            "coinPacks" to JSONArray(listOf(
                pack("coins_100", "100 Coins", 100, 0.99, "coins"), pack("coins_500", "500 Coins", 500, 3.99, "coins"),
                pack("vip_week", "VIP Weekly", 7, 4.99, "vip"), pack("vip_month", "VIP Monthly", 30, 14.99, "vip"))),
            "rewardsEnabled" to true, "dailyRewards" to JSONArray(listOf(10, 15, 20, 25, 30, 40, 50)),
            "rewardTasks" to JSONArray(listOf(
                obj("id" to "visit_site", "title" to "Visit our website", "type" to "link", "coins" to 20,
                    "url" to "$root/pages/visit", "timerSeconds" to 10, "frequency" to "once"),
                obj("id" to "watch_ad", "title" to "Watch a video ad", "type" to "ad", "coins" to 15, "frequency" to "once"))),
            "privacyPolicyUrl" to "$root/pages/privacy", "termsOfServiceUrl" to "$root/pages/terms",
            "rateUsUrl" to "$root/pages/rate", "updateUrl" to "$root/pages/update",
            "versionCode" to 1, "forceUpdateEnabled" to false,
            "languages" to JSONArray(listOf(lang("en", "English", "US"), lang("es", "Español", "ES"))),
            "adsProvider" to "admob",
            "admobBannerId" to "admob-banner", "admobBannerEnabled" to true,
            "admobInterstitialId" to "admob-interstitial", "admobInterstitialEnabled" to true,
            "admobRewardedId" to "admob-rewarded", "admobRewardedEnabled" to true, "admobRewardedLimit" to 5
        ).forEach { (k, v) -> settings.put(k, v) }
    }

    private fun handle(ex: HttpExchange) {
        val r = try {
            route(ex)
        } catch (e: Exception) {
            error(if (e is JSONException) 400 else 500, e.message ?: "Server error")
        }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        val method = ex.requestMethod
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        // The app sends its key on every API call but the account creation.
        if (path.startsWith("/api/") && path != "$U/create" && ex.requestHeaders.getFirst("X-API-Key").isNullOrBlank()) {
            return error(401, "Missing API key")
        }
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        return when {
            path == "$M/settings" -> json(settings)
            path == "$M/series" -> json(JSONArray(DummyData.Dramas.map { drama(it) }))
            path == "$M/episodes" -> json(JSONArray(DummyData.getEpisodesForDrama(query["seriesId"].orEmpty()).map {
                obj("id" to it.id, "dramaId" to it.dramaId, "title" to it.title, "episodeNumber" to it.episodeNumber,
                    "videoUrl" to "$root/media/video/${it.id}.mp4", "isPremium" to it.isPremium,
                    "coinCost" to it.coinCost, "durationSec" to it.durationSec)
            }))
            path == "$M/categories" -> json(JSONArray(DummyData.Categories))
            path == "$M/auth/google" && method == "POST" -> googleSession(body)
            path == "$M/checkout" && method == "POST" -> checkout(body)
            path == "$M/verify-purchase" && method == "POST" -> verifyPurchase(body)
            path == "$U/create" && method == "POST" -> createUser(body)
            path.startsWith("$U/") -> userRoute(ex, method, path.removePrefix("$U/").split('/'), query, body)
            path.startsWith("/media/cover/") -> Reply(200, png(path.hashCode() or 0x404040), "image/png")
            path.startsWith("/media/video/") -> Reply(200, video(path), "video/mp4")
            path.startsWith("/checkout/") -> checkoutPage(path.removePrefix("/checkout/"))
            path.startsWith("/pages/") -> path.removePrefix("/pages/").let { page(it.replaceFirstChar(Char::uppercase), "The $it page.") }
            else -> error(404, "Not found: $path")
        }
    }

    private fun drama(d: com.example.data.Drama) = obj(
        "id" to d.id, "title" to d.title, "description" to d.description,
        "coverUrl" to "$root/media/cover/${d.id}.png",
        "featuredCoverUrl" to if (d.isTrending) "$root/media/cover/${d.id}_featured.png" else null,
        "category" to d.category, "genres" to JSONArray(d.genres), "rating" to d.rating.toString().toDouble(),
        "totalEpisodes" to d.totalEpisodes, "releaseYear" to d.releaseYear, "isTrending" to d.isTrending,
        "tags" to JSONArray(d.tags), "slug" to d.id,
        "views" to users.values.count { u -> u.history.any { it.optString("seriesId") == d.id } },
        "likes" to users.values.count { d.id in it.liked }
    )

    private fun userRoute(ex: HttpExchange, method: String, parts: List<String>, query: Map<String, String>, body: JSONObject): Reply {
        val user = users[parts[0]] ?: return error(404, "User not found")
        return when ("$method ${parts.getOrElse(1) { "" }}") {
            "GET " -> json(userJson(user))
            "PATCH " -> {
                if (body.has("coins")) user.coins = body.getInt("coins")
                if (body.has("isVip")) user.isVip = body.getBoolean("isVip")
                if (body.has("vipExpiry")) user.vipExpiry = body.getString("vipExpiry")
                if (body.has("displayName")) user.displayName = body.getString("displayName")
                if (body.has("photoURL")) user.photoURL = body.getString("photoURL")
                if (body.has("transactionDescription")) {
                    log(user, body.optString("transactionType", "purchase"), body.optInt("transactionAmount", 0), body.getString("transactionDescription"))
                }
                json(userJson(user))
            }
            "DELETE " -> {
                if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").isNullOrBlank()) {
                    return error(401, "Sign in again to delete your account.")
                }
                users.remove(user.uid)
                json(obj("success" to true))
            }
            "GET library" -> json(library(user))
            "POST library" -> libraryAction(user, body)
            "GET transactions" -> json(obj("transactions" to JSONArray(user.transactions.take((query["limit"]?.toIntOrNull() ?: 50).coerceAtLeast(0)))))
            "POST checkin" -> checkIn(user)
            "POST unlock" -> unlock(user, body)
            "POST claim" -> claim(user, body)
            else -> error(404, "Not found")
        }
    }

    private fun newUser(uid: String, email: String, name: String, photo: String): User {
        val user = User(uid, email, name, photo, "SR${100000 + ++counter}")
        user.coins = 150
        log(user, "bonus", 150, "Welcome bonus")
        users[uid] = user
        return user
    }

    private fun createUser(body: JSONObject): Reply {
        val uid = body.optString("uid")
        val email = body.optString("email")
        if (uid.isBlank() || email.isBlank()) return error(400, "uid and email are required")
        val user = users[uid] ?: newUser(uid, email, body.optString("displayName").ifBlank { email.substringBefore('@') }, body.optString("photoURL"))
        return json(userJson(user))
    }

    // The Google sign-in stand-in issues tokens of the form "google:" + email.
    private fun googleSession(body: JSONObject): Reply {
        val email = body.optString("email")
        if (email.isBlank() || body.optString("idToken") != "google:$email") {
            return error(401, "Invalid Google ID token")
        }
        val user = users.values.find { it.email.equals(email, ignoreCase = true) }
            ?: newUser("google_${counter + 1}", email, email.substringBefore('@'), "")
        return json(obj("success" to true, "user" to userJson(user)))
    }

    private fun userJson(u: User) = obj(
        "uid" to u.uid, "email" to u.email, "displayName" to u.displayName, "photoURL" to u.photoURL,
        "publicId" to u.publicId, "coins" to u.coins, "isVip" to u.isVip, "vipExpiry" to u.vipExpiry,
        "todayAdCount" to adsToday(u),
        "checkInStreak" to u.checkInStreak, "lastCheckInDate" to u.lastCheckInDate,
        "claimedTaskIds" to JSONArray(u.claimed.toList()), "unlockedEpisodeIds" to JSONArray(u.unlocked.toList())
    )

    // Both spellings the app reads: the repository member's keys and the SyncLibrary extension's.
    private fun library(u: User) = obj(
        "favoriteSeriesIds" to JSONArray(u.favorites.keys.toList()),
        "favorites" to JSONArray(u.favorites.map { (id, at) -> obj("seriesId" to id, "addedAt" to iso(at)) }),
        "likedSeriesIds" to JSONArray(u.liked.toList()),
        "watchHistory" to JSONArray(u.history), "history" to JSONArray(u.history)
    )

    private fun libraryAction(u: User, body: JSONObject): Reply {
        val action = body.optString("action")
        val sid = body.optString("seriesId")
        if (action != "clearHistory" && DummyData.Dramas.none { it.id == sid }) return error(404, "Unknown series: $sid")
        when (action) {
            "toggleFavorite" -> if (u.favorites.remove(sid) == null) u.favorites[sid] = System.currentTimeMillis()
            "toggleLike" -> if (!u.liked.remove(sid)) u.liked += sid
            "updateHistory" -> {
                u.history.removeAll { it.optString("seriesId") == sid }
                u.history.add(0, obj("seriesId" to sid, "episodeId" to body.getString("episodeId"),
                    "episodeInSeason" to body.optInt("episodeInSeason", 1), "progress" to body.optInt("progress", 0),
                    "watchedAt" to System.currentTimeMillis().toString()))
            }
            "removeHistory" -> u.history.removeAll { it.optString("seriesId") == sid }
            "clearHistory" -> u.history.clear()
            else -> return error(400, "Unknown action: $action")
        }
        return json(library(u))
    }

    private fun checkIn(u: User): Reply {
        val today = today()
        if (u.lastCheckInDate == today) return error(400, "You have already checked in today. Come back tomorrow!")
        val rewards = settings.optJSONArray("dailyRewards") ?: JSONArray()
        if (rewards.length() == 0) return error(400, "Daily check-in is not available.")
        val continues = u.lastCheckInDate == LocalDate.now().minusDays(1).toString()
        val day = if (continues && u.checkInStreak < rewards.length()) u.checkInStreak + 1 else 1
        val reward = rewards.getInt(day - 1)
        u.checkInStreak = day
        u.lastCheckInDate = today
        u.coins += reward
        log(u, "checkin", reward, "Day $day check-in")
        return json(obj("success" to true, "reward" to reward, "dayNum" to day, "coins" to u.coins))
    }

    private fun unlock(u: User, body: JSONObject): Reply {
        val id = body.optString("episodeId")
        val ep = DummyData.getEpisodesForDrama(body.optString("seriesId")).find { it.id == id }
            ?: return error(404, "Episode not found")
        if (ep.isPremium && ep.id !in u.unlocked && !vipActive(u)) {
            if (body.optString("method", "coins") == "ad") {
                if (adsToday(u) >= settings.optInt("admobRewardedLimit", 5)) return error(400, "Daily ad unlock limit reached.")
                u.adCount = adsToday(u) + 1
                u.adDay = today()
            } else {
                if (u.coins < ep.coinCost) return error(400, "Not enough coins: ${ep.coinCost} needed, ${u.coins} available.")
                u.coins -= ep.coinCost
                log(u, "unlock", -ep.coinCost, "Unlocked ${ep.dramaId} episode ${ep.episodeNumber}")
            }
        }
        u.unlocked += ep.id
        return json(obj("success" to true, "newBalance" to u.coins, "coins" to u.coins,
            "todayAdCount" to adsToday(u), "unlockedEpisodeIds" to JSONArray(u.unlocked.toList())))
    }

    private fun claim(u: User, body: JSONObject): Reply {
        val taskId = body.optString("taskId")
        val task = list(settings.optJSONArray("rewardTasks")).find { it.optString("id") == taskId }
            ?: return error(404, "Unknown task: $taskId")
        if (taskId in u.claimed) return error(400, "Reward already claimed.")
        u.claimed += taskId
        u.coins += task.optInt("coins")
        log(u, "reward", task.optInt("coins"), task.optString("title"))
        return json(obj("success" to true, "coins" to u.coins, "claimedTaskIds" to JSONArray(u.claimed.toList())))
    }

    private fun checkout(body: JSONObject): Reply {
        val uid = body.optString("userId")
        val pack = pack(body.optString("packId")) ?: return error(404, "Unknown pack")
        if (uid !in users) return error(404, "User not found")
        val gateway = body.optString("gateway")
        if (gateway !in listOf("stripe", "paypal") || !settings.optBoolean("${gateway}Enabled")) {
            return error(400, "Payment method not available: $gateway")
        }
        val sid = "cs_${++counter}"
        sessions[sid] = obj("userId" to uid, "packId" to pack.getString("id"), "gateway" to gateway)
        return json(obj("success" to true, "url" to "$root/checkout/$sid", "sessionId" to sid))
    }

    // The checkout page; its links lead to pages whose address CheckoutWebViewClient recognises.
    private fun checkoutPage(sid: String): Reply {
        val s = sessions[sid] ?: return error(404, "Unknown checkout session")
        val pack = pack(s.getString("packId"))!!
        val back = "$root/pages/checkout?session_id=$sid&"
        return page("Secure Checkout", "<p>${pack.getString("name")}: $${pack.getDouble("price")} via ${s.getString("gateway")}</p>" +
            "<a href=\"${back}status=success&pack_id=${pack.getString("id")}&gateway=${s.getString("gateway")}\">Pay</a> " +
            "<a href=\"${back}status=cancel\">Cancel</a>")
    }

    private fun verifyPurchase(body: JSONObject): Reply {
        val user = users[body.optString("userId")] ?: return error(404, "User not found")
        val pack = pack(body.optString("packId")) ?: return error(404, "Unknown pack")
        val gateway = body.optString("gateway")
        val sid = body.optString("sessionId")
        val session = sessions[sid]
        if (sid.isBlank() || gateway != "gplay" && (session == null || session.getString("userId") != user.uid || session.getString("packId") != pack.getString("id"))) {
            return error(400, "Unknown checkout session")
        }
        if (sid in verified) return error(409, "Purchase already verified")
        if (!paid) return json(obj("success" to false, "error" to "Payment not completed"))
        verified += sid
        val amount = pack.getInt("amount")
        if (pack.getString("type") == "vip") {
            val from = maxOf(System.currentTimeMillis(), if (vipActive(user)) expiryMillis(user) else 0L)
            user.isVip = true
            user.vipExpiry = iso(from + amount * 86_400_000L)
            log(user, "purchase", 0, "${pack.getString("name")} ($gateway)")
        } else {
            user.coins += amount
            log(user, "purchase", amount, "${pack.getString("name")} ($gateway)")
        }
        return json(obj("success" to true, "coins" to user.coins, "isVip" to user.isVip, "vipExpiry" to user.vipExpiry))
    }

    private fun pack(id: String) = list(settings.optJSONArray("coinPacks")).find { it.optString("id") == id }

    private fun vipActive(u: User) = u.isVip && (u.vipExpiry.isBlank() || expiryMillis(u) > System.currentTimeMillis())

    private fun expiryMillis(u: User) = runCatching { Instant.parse(u.vipExpiry).toEpochMilli() }.getOrDefault(0L)

    private fun log(u: User, type: String, amount: Int, description: String) {
        val now = System.currentTimeMillis()
        u.transactions.add(0, obj("id" to "tx_${++counter}", "userId" to u.uid, "type" to type, "amount" to amount,
            "description" to description, "createdAt" to iso(now), "timestamp" to now))
    }

    private fun list(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }

    private fun json(value: Any) = Reply(200, value.toString().toByteArray(), "application/json; charset=utf-8")

    private fun error(code: Int, message: String) =
        Reply(code, obj("success" to false, "error" to message).toString().toByteArray(), "application/json; charset=utf-8")

    private fun page(title: String, content: String) = Reply(200,
        "<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1>$content</body></html>".toByteArray(),
        "text/html; charset=utf-8")

    // A plain solid-colour PNG (RGB, 60x80) as the placeholder cover.
    private fun png(rgb: Int): ByteArray {
        val w = 60
        val h = 80
        val raw = ByteArrayOutputStream()
        repeat(h) {
            raw.write(0)
            repeat(w) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val typed = type.toByteArray() + bytes
            data.writeInt(bytes.size)
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // Some bytes for a video: an MP4 "ftyp" header box followed by the episode's path as filler.
    private fun video(path: String) = byteArrayOf(0, 0, 0, 20) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) +
        "isom".toByteArray() + path.toByteArray()

    private fun adsToday(u: User) = if (u.adDay == today()) u.adCount else 0

    private fun today() = LocalDate.now().toString()

    private fun iso(ms: Long) = ISO.format(Instant.ofEpochMilli(ms))

    private companion object {
        const val M = "/api/mobile/v1"
        const val U = "/api/user"
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}
