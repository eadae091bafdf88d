package com.valroza.android.core

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the server-side identity API: send a code to the email address ->
 * verify it -> get a session token -> checks with that token.
 */
object IdentityApi {
    private const val API = "https://identity-guard.example/api/identity.php"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("identity", Context.MODE_PRIVATE)
    /**
     * An empty string means no email has been saved.
     */
    fun savedEmail(ctx: Context): String = prefs(ctx).getString("email", "") ?: ""
    fun savedToken(ctx: Context): String = prefs(ctx).getString("token", "") ?: ""
    fun save(ctx: Context, email: String, token: String) {
        prefs(ctx).edit().putString("email", email).putString("token", token).apply()
    }
    fun forget(ctx: Context) {
        prefs(ctx).edit().remove("email").remove("token").apply()
    }

    /**
     * A missing array yields an empty list rather than failing.
     */
    private fun list(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    /** POST a JSON body to the identity API and parse the JSON reply (network call — run off the main thread). */
    private fun post(body: JSONObject): IdResult {
        return try {
            val c = (URL(API).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 25000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("User-Agent", "Identity-Guard-Android")
            }
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Error replies are read from errorStream so the server's error JSON still parses; if
            // that stream is absent, the catch below applies.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val j = JSONObject(text)
            c.disconnect()
            val arr = j.optJSONArray("breaches")
            val breaches = if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                val b = arr.getJSONObject(i)
                IdBreach(b.optString("name"), b.optString("date"), b.optLong("accounts"),
                    list(b.optJSONArray("leaked")), list(b.optJSONArray("advice")))
            }
            IdResult(
                ok = j.optBoolean("ok"),
                error = j.optString("error").takeIf { it.isNotBlank() && it != "null" },
                message = j.optString("message").takeIf { it.isNotBlank() && it != "null" },
                needCode = j.optBoolean("needCode"),
                token = j.optString("token").takeIf { it.isNotBlank() && it != "null" },
                count = j.optInt("count"),
                passwords = j.optInt("passwords"),
                risk = j.optString("risk", "none"),
                breaches = breaches
            )
        } catch (e: Exception) {
            // Any failure, including malformed JSON, gets this same message.
            IdResult(false, "Couldn't reach identity-guard.example. Check your internet and try again.", null,
                false, null, 0, 0, "none", emptyList())
        }
    }

    /** Last known "enabled" flag from the server, as stored on the device. */
    fun enabledCached(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)

    /** Refresh the cached "enabled" flag from the server; returns the latest known value. */
    fun refreshEnabled(ctx: Context): Boolean {
        return try {
            val c = (URL(API).openConnection() as HttpURLConnection).apply {
                // This is a plain GET with no body; the reply is read only for its enabled field.
                connectTimeout = 8000; readTimeout = 10000
            }
            val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val on = JSONObject(text).optBoolean("enabled")
            c.disconnect()
            prefs(ctx).edit().putBoolean("enabled", on).apply()
            on
        } catch (e: Exception) { enabledCached(ctx) }
    }

    /** Step 1: send a code to the email address. */
    fun sendCode(email: String): IdResult =
        post(JSONObject().put("action", "send").put("email", email))

    /** Step 2: confirm the code -> session token. */
    fun verify(email: String, code: String): IdResult =
        post(JSONObject().put("action", "verify").put("email", email).put("code", code))

    /** Step 3: fetch this email's breach details using the session token. */
    fun check(email: String, token: String): IdResult =
        post(JSONObject().put("action", "check").put("email", email).put("token", token))

    /**
     * Have-I-Been-Pwned "Pwned Passwords" range API, queried via k-anonymity: only
     * the first 5 hex chars of the password's SHA-1 leave the device; the full hash
     * is matched locally. Returns the breach count (0 = not found in any known leak),
     * or null when the request or parsing fails.
     */
    fun passwordLeaks(password: String): Long? {
        return try {
            val sha1 = MessageDigest.getInstance("SHA-1")
                .digest(password.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02X".format(it) }
            // Only the first 5 of the 40 hex chars are sent; the remaining 35 are matched against
            // the reply lines.
            val conn = (URL("https://api.pwnedpasswords.com/range/${sha1.take(5)}")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("User-Agent", "Identity-Guard-Android")
                setRequestProperty("Add-Padding", "true")
            }
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            // Padded replies include fake suffixes with a count of 0, so only counts above 0 are a
            // match. Suffixes are compared ignoring case.
            body.lineSequence()
                .map { it.trim().split(':') }
                .firstOrNull { it.size == 2 && it[0].equals(sha1.drop(5), true) && (it[1].toLongOrNull() ?: 0L) > 0L }
                ?.get(1)?.toLong() ?: 0L
        } catch (e: Exception) {
            // Null keeps a failed lookup distinct from 0, which means the hash was not found.
            null
        }
    }
}
