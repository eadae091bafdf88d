package com.valroza.android.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.valroza.android.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Premium background protection: the offline scam-number feed, the new-app alert, the weekly
 * auto scan and the weekly safety report. Everything here is off unless Premium is on.
 */
object Guard {
    private const val DAY = 86_400_000L
    private const val SCAMS = "scam_alerts"   // channel made by Alerts.createChannels

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("guard", Context.MODE_PRIVATE)
    private fun premium(ctx: Context) = PremiumKey.load(ctx).premium

    /** Schedule the daily GuardWorker run and start watching for new apps. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        // On a phone WorkManager's start-up provider has run by now; a host that skips manifest
        // providers (Robolectric) gets the default set-up here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // KEEP leaves an already scheduled run alone, so each app start doesn't reset the timer.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork("guard", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(GuardWorker::class.java, 1, TimeUnit.DAYS).build())
        // PACKAGE_ADDED can't be declared in the manifest since Android 8, so it is registered
        // here, once per process (SaidahApp), and lives as long as it.
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // An update of an installed app is not a new app.
                if (i.getBooleanExtra(Intent.EXTRA_REPLACING, false) || !premium(c)) return
                val pkg = i.data?.schemeSpecificPart ?: return
                // checkNewApp may fetch the bad-app list, so it runs off the main thread.
                val pending = goAsync()
                Thread {
                    try { PhoneScan.checkNewApp(c, pkg)?.let { newAppAlert(c, it) } } finally { pending.finish() }
                }.start()
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** GuardWorker's run: feed refresh, weekly scan, weekly report. */
    fun runAll(ctx: Context) {
        if (!premium(ctx)) return
        refreshFeed(ctx, false)
        val now = System.currentTimeMillis()
        if (now - (PhoneScan.lastReport(ctx)?.first ?: 0L) > 7 * DAY) PhoneScan.run(ctx) { _, _, _, _ -> }
        // The report goes out on Sunday, once a week.
        val p = prefs(ctx)
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && now - p.getLong("report_time", 0) > 6 * DAY) {
            p.edit().putLong("report_time", now).apply()
            weeklyReport(ctx, now - 7 * DAY)
        }
    }

    /** True when the number is on the saved Premium scam-number feed (works offline). */
    fun onFeed(ctx: Context, number: String): Boolean {
        val n = Store.norm(number)
        return n.isNotEmpty() && premium(ctx) && n in feed(ctx)
    }

    fun feedCount(ctx: Context): Int = if (premium(ctx)) feed(ctx).size else 0

    private fun feed(ctx: Context): Set<String> = prefs(ctx).getStringSet("feed", emptySet()) ?: emptySet()

    /** Fetch the scam-number feed, at most once a day unless [force]. A failure keeps the saved copy. */
    fun refreshFeed(ctx: Context, force: Boolean) {
        val key = PremiumKey.load(ctx)
        if (!key.premium) return
        val p = prefs(ctx)
        if (!force && System.currentTimeMillis() - p.getLong("feed_time", 0) < DAY) return
        try {
            val c = URL("${GhostKill.API_URL}?action=feed&key=${URLEncoder.encode(key.key, "UTF-8")}")
                .openConnection() as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", "SAIDAH-Shield-Android")
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            c.disconnect()
            val arr = j.optJSONArray("numbers")
            if (!j.optBoolean("success") || arr == null) return
            val nums = (0 until arr.length()).map { Store.norm(arr.optString(it)) }.filter { it.isNotEmpty() }.toSet()
            p.edit().putStringSet("feed", nums).putLong("feed_time", System.currentTimeMillis()).apply()
        } catch (e: Exception) { }
    }

    private fun post(ctx: Context, id: Int, title: String, text: String, big: String, tab: String) {
        val n = NotificationCompat.Builder(ctx, SCAMS)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setColor(0xFFEF4444.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(big))
            .setContentIntent(Alerts.openApp(ctx, tab))
            .setAutoCancel(true)
            .build()
        Alerts.post(ctx, id, n)
    }

    private fun newAppAlert(ctx: Context, f: Finding) =
        post(ctx, f.key.hashCode(), "Risky app installed: ${f.title}", f.what, "${f.what}\n${f.why}", "scan")

    /** Sum up what the log shows stopped since [since]. */
    private fun weeklyReport(ctx: Context, since: Long) {
        val events = Store.events().filter { it.time >= since }
        val calls = events.count { it.kind == "call" && it.action == "blocked" }
        val texts = events.count { it.kind == "text" && it.action == "flagged" } +
            Store.scamTexts().count { it.time >= since }
        val text = "This week: $calls scam calls blocked, $texts scam texts stopped."
        post(ctx, 4042, "Your weekly safety report", text, text, "home")
    }
}
