package com.valroza.android.core

import java.net.HttpURLConnection
import java.net.URL

/** Checks the update server for the latest published build number. */
object Updates {
    private const val BASE = "https://updates.example/saidah/android"

    val VERSION_URL = "$BASE/full/version.txt"
    val APK_URL = "$BASE/full/SAIDAH-Shield-Full.apk"
    const val FULL_APK_URL = "$BASE/full/SAIDAH-Shield-Full.apk"
    const val STANDARD_APK_URL = "$BASE/SAIDAH-Shield.apk"

    /** The newest build number published, or null if the check fails. */
    fun latestBuild(): Int? = try {
        // The timestamp query makes each URL unique, so caches do not return an old version file.
        val conn = (URL("$VERSION_URL?t=${System.currentTimeMillis()}").openConnection()
            as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 10_000 }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        // Only the last part of a "1.0.N" version is read; "1.0.42" gives 42.
        Regex("""1\.0\.(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull()
    } catch (e: Exception) { null }
}
