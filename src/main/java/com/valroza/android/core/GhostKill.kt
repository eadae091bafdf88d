/*
 * Queries a remote number-report service over HTTP and uploads locally queued reports to it.
 * lookup normalizes a number with Store.norm, serves a cached answer younger than fifteen minutes,
 * and otherwise fetches JSON and caches the parsed result. sendPending posts each unsent report
 * from Store one at a time, gathers the ids to mark sent, and drops any cached lookup stored under
 * a reported number. Both functions share the cache map and lock it on every access.
 */
package com.valroza.android.core

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Community number-report service: looks up a number's risk and uploads queued reports.
 */
object GhostKill {
    /** Service endpoint; an empty string disables report uploads. */
    const val API_URL = "https://community.example/api.php"
    /**
     * Fifteen minutes: 15 * 60 * 1000 = 900000 ms.
     */
    private const val CACHE_MS = 15 * 60 * 1000L
    /**
     * Maps a normalized number to the time it was cached and its result. Entries are only
     * overwritten or removed, so expired ones stay in the map.
     */
    private val cache = HashMap<String, Pair<Long, NumberInfo>>()

    val connected: Boolean get() = API_URL.isNotEmpty()

    fun lookup(number: String, timeoutMs: Int = 8000): NumberInfo? {
        val n = Store.norm(number)
        // Normalized numbers shorter than five characters are neither fetched nor cached.
        if (n.length < 5) return null
        synchronized(cache) {
            val c = cache[n]
            // An entry cached at time t is served while now - t < 900000. The lock is released
            // before any network I/O.
            if (c != null && System.currentTimeMillis() - c.first < CACHE_MS) return c.second
        }
        return try {
            val u = URL("$API_URL?action=lookup&number=${URLEncoder.encode(n, "UTF-8")}")
            val con = u.openConnection() as HttpURLConnection
            con.connectTimeout = timeoutMs; con.readTimeout = timeoutMs
            con.setRequestProperty("User-Agent", "SAIDAH-Shield-Android")
            // A non-2xx response returns null without caching, so the next call asks again.
            if (con.responseCode !in 200..299) { con.disconnect(); return null }
            val body = con.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(body)
            con.disconnect()
            if (!j.optBoolean("success")) return null
            val subs = j.optJSONArray("ftc_subjects")
            // Missing fields fall back to 0 and to the risk level "safe". A blank or literal
            // "null" category or time becomes null, and blank subjects are dropped.
            val info = NumberInfo(
                j.optInt("risk_score"),
                j.optString("risk_level", "safe"),
                j.optInt("report_count"),
                j.optInt("ftc_count"),
                j.optInt("ftc_robocall"),
                if (subs == null) emptyList()
                    else (0 until subs.length()).map { subs.optString(it) }.filter { it.isNotBlank() },
                j.optString("last_category").let { if (it.isBlank() || it == "null") null else it },
                j.optString("last_time").let { if (it.isBlank() || it == "null") null else it },
            )
            synchronized(cache) { cache[n] = System.currentTimeMillis() to info }
            info
        } catch (e: Exception) { null }
    }

    /**
     * Upload every queued unsent report and return how many were marked sent.
     * Stops (leaving reports queued) on 404 or 5xx.
     * A 400 (rejected shape) still marks sent so it can't block the queue.
     */
    fun sendPending(appVersion: String): Int {
        if (!connected) return 0
        val done = LinkedHashSet<Long>()
        // Reports go in the order Store returns them. A break leaves the current report and all
        // later ones unsent.
        for (r in Store.reports().filter { !it.sent }) {
            try {
                val payload = JSONObject().put("action", "report")
                    .put("number", r.number).put("type", r.kind)
                    .put("note", r.note).put("reported_at", r.time)
                    .put("app", "SAIDAH Android $appVersion").toString()
                val con = URL(API_URL).openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.connectTimeout = 10000; con.readTimeout = 10000
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.setRequestProperty("User-Agent", "SAIDAH-Shield-Android")
                con.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = con.responseCode
                // Success needs a 2xx code and a body whose success flag is true. An unreadable
                // body counts as a failure.
                val ok = code in 200..299 && try {
                    JSONObject(con.inputStream.bufferedReader().use { it.readText() })
                        .optBoolean("success")
                } catch (e: Exception) { false }
                con.disconnect()
                // Other codes, such as 401 or 429, leave the report unmarked and move on to the
                // next one.
                when {
                    ok -> { done += r.id; synchronized(cache) { cache.remove(r.number) } }
                    code == 400 -> done += r.id                // shape rejected
                    code == 404 || code >= 500 -> break
                }
            } catch (e: Exception) { break }
        }
        // Ids are marked in one batch after the loop. Store is only called when at least one
        // report succeeded or was rejected.
        if (done.isNotEmpty()) Store.markSent(done)
        return done.size
    }
}
