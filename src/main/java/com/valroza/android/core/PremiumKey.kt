/*
 * Stores a premium licence key in private shared preferences and works out premium status from the
 * stored status and the time of the last active confirmation. Typed keys go through clean, the key
 * pattern and a server check in activate, which saves only an active result. redeem posts an
 * invite code and email, then passes the returned key through activate. refresh re-checks the
 * saved key, throttled by a separate "checked" timestamp that remove also clears.
 */
package com.valroza.android.core

import android.content.Context
import android.content.SharedPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * Premium licence keys, validated with the licence server. Once a key has
 * been confirmed active, it keeps working through a 30-day grace window
 * even if the device is offline.
 */
object PremiumKey {
    private const val CHECK_URL = "https://license-server.example/api/license.php?key="
    const val PRICING_URL = "https://license-server.example/pricing.php"
    /**
     * Accepts the prefix followed by exactly four dash-separated groups of four uppercase letters
     * or digits, which is the form clean produces.
     */
    private val keyRx = Regex("^SAIDAH(-[A-Z0-9]{4}){4}\$")

    data class State(val key: String, val status: String, val plan: String, val lastGood: Long) {
        // Premium while the key is active and was last confirmed within 30 days.
        val premium: Boolean get() = key.isNotEmpty() &&
            status == "active" && (System.currentTimeMillis() - lastGood) < 30L * 86_400_000
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("premium", Context.MODE_PRIVATE)

    /**
     * Missing entries become empty strings and zero, so a fresh install loads a State whose
     * premium is false.
     */
    fun load(ctx: Context): State {
        val p = prefs(ctx)
        return State(p.getString("key", "") ?: "", p.getString("status", "") ?: "",
            p.getString("plan", "") ?: "", p.getLong("good", 0))
    }

    private fun save(ctx: Context, s: State) {
        prefs(ctx).edit().putString("key", s.key).putString("status", s.status)
            .putString("plan", s.plan).putLong("good", s.lastGood).apply()
    }

    fun remove(ctx: Context) = prefs(ctx).edit().clear().apply()

    fun clean(raw: String): String {
        // Example: " saidah abcd-efgh ijkl mnop" becomes "SAIDAHABCDEFGHIJKLMNOP", loses the
        // prefix, leaves 16 characters and is rebuilt as "SAIDAH-ABCD-EFGH-IJKL-MNOP".
        var s = raw.uppercase().filter { it.isLetterOrDigit() }
        if (s.startsWith("SAIDAH")) s = s.substring(6)
        // Any other length returns the trimmed uppercase input, which then fails keyRx.
        return if (s.length == 16) "SAIDAH-" + s.chunked(4).joinToString("-") else raw.trim().uppercase()
    }

    /** Validate with the server and store it if active. (ok, message) */
    fun activate(ctx: Context, raw: String): Pair<Boolean, String> {
        val key = clean(raw)
        if (!keyRx.matches(key)) return false to "That doesn't look like a SAIDAH key. It looks like SAIDAH-XXXX-XXXX-XXXX-XXXX."
        // check returns null on any exception, and a non-2xx response throws when its inputStream
        // is read.
        val r = check(key) ?: return false to "Couldn't reach license-server.example. Check your internet and try again."
        if (r.status != "active") return false to
            (if (r.status == "unknown") "That key wasn't found. Check it and try again."
             else "That key is ${r.status}.")
        // Only an active result reaches storage, so a failed activation leaves any earlier key in
        // place.
        save(ctx, r)
        return true to "Premium is on: ${r.plan}."
    }

    fun isKey(raw: String): Boolean = keyRx.matches(clean(raw))

    /** Redeem an invite code plus the user's email on the server, which
     *  returns a real key. (ok, message) */
    fun redeem(ctx: Context, code: String, email: String): Pair<Boolean, String> {
        return try {
            val conn = (URL("https://license-server.example/api/redeem.php").openConnection() as HttpURLConnection)
            conn.requestMethod = "POST"; conn.connectTimeout = 10000; conn.readTimeout = 25000
            conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(JSONObject()
                .put("code", code.trim()).put("email", email.trim()).toString().toByteArray()) }
            val code2 = conn.responseCode
            // Error responses are read from errorStream, so the server's JSON error message can
            // still be shown.
            val stream = if (code2 in 200..299) conn.inputStream else conn.errorStream
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            val j = JSONObject(text); conn.disconnect()
            if (!j.optBoolean("ok")) return false to j.optString("error", "That code didn't work.")
            val key = j.optString("key")
            // The returned key is checked and saved through the same path as a typed key.
            val (ok, msg) = activate(ctx, key)
            ok to if (ok) "Invite accepted. $msg We also emailed your key to ${email.trim()}." else msg
        } catch (e: Exception) { false to "Couldn't reach license-server.example. Check your internet and try again." }
    }

    /** Re-check the stored key with the server at most every 20 hours. */
    fun refresh(ctx: Context) {
        val s = load(ctx)
        if (s.key.isEmpty()) return
        // The "checked" time is kept outside State, so save never overwrites it.
        val last = prefs(ctx).getLong("checked", 0)
        if (System.currentTimeMillis() - last < 20L * 3_600_000) return
        // When the server can't be reached, nothing is stored, so the next call retries and the
        // grace window keeps counting from the last good check.
        val r = check(s.key) ?: return
        prefs(ctx).edit().putLong("checked", System.currentTimeMillis()).apply()
        // A non-active answer keeps the old lastGood, but premium still turns off because the
        // stored status is no longer "active".
        save(ctx, if (r.status == "active") r else r.copy(lastGood = s.lastGood))
    }

    private fun check(key: String): State? {
        return try {
            val conn = (URL(CHECK_URL + URLEncoder.encode(key, "UTF-8")).openConnection() as HttpURLConnection)
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000
            conn.setRequestProperty("User-Agent", "SAIDAH-Shield-Android")
            val text = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val j = JSONObject(text); conn.disconnect()
            // A response with no status counts as "unknown", which activate reports as a key that
            // wasn't found.
            val status = j.optString("status", "unknown")
            State(key, status, j.optString("plan_name", "Premium"),
                if (status == "active") System.currentTimeMillis() else 0L)
        } catch (e: Exception) { null }
    }
}
