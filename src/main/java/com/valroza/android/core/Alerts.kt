/*
 * Builds and posts the app's notifications on four channels. Scam alerts and new messages use high
 * importance, while blocked calls and stopped texts use low importance. Each notify method builds
 * a NotificationCompat and sets its tap action with openApp. That action relaunches MainActivity
 * with a "tab" extra, which MainActivity reads as the screen name. The method then passes the
 * notification to post. The notification id decides what replaces what: a repeat from the same
 * source overwrites the earlier banner instead of adding another. The channels must be created
 * before anything is posted on them.
 */
package com.valroza.android.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valroza.android.MainActivity
import com.valroza.android.R

object Alerts {
    /**
     * These are channel ids. Renaming one creates a new channel, and the user's settings for the
     * old channel stay with the old id.
     */
    private const val SCAMS = "scam_alerts"
    private const val BLOCKED = "blocked_calls"
    private const val MESSAGES = "messages"
    private const val STOPPED = "stopped_texts"

    fun createChannels(ctx: Context) {
        // Returns quietly if the service is missing. Creating a channel whose id already exists
        // only updates its name and description, so this can run on every app start.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(SCAMS, "Scam alerts", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Warnings about scam texts and calls" }
        )
        nm.createNotificationChannel(
            NotificationChannel(BLOCKED, "Blocked calls", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "A quiet note when SAIDAH blocks a call" }
        )
    }

    /** Channels for message notifications. */
    fun createMessageChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // High importance, so new texts can pop up as heads-up banners.
        nm.createNotificationChannel(
            NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "New texts that passed SAIDAH's check" }
        )
        nm.createNotificationChannel(
            NotificationChannel(STOPPED, "Stopped scam texts", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "A quiet note when SAIDAH moves a scam text to the Scam folder" }
        )
    }

    /**
     * Reports only the app-wide switch. A single channel the user has turned off still counts as
     * enabled here.
     */
    fun enabled(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /**
     * The request code is tab.hashCode(), so each tab gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT refreshes the extras when the same tab is reused, for example "chat:42"
     * or "inbox".
     */
    internal fun openApp(ctx: Context, tab: String): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("tab", tab)
        return PendingIntent.getActivity(
            ctx, tab.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Posting after the notification permission is revoked throws SecurityException. That
     * exception is swallowed, so callers never fail because of it.
     */
    internal fun post(ctx: Context, id: Int, n: android.app.Notification) {
        try { NotificationManagerCompat.from(ctx).notify(id, n) }
        catch (_: SecurityException) { /* permission revoked */ }
    }

    /** A scam text was caught. The notification id comes from sender + reason,
     *  so a repeat alert replaces the earlier one instead of stacking. */
    fun scamText(ctx: Context, sender: String, v: Verdict) {
        // A verdict level of 2 or more shows the verdict's own title. Lower levels get generic
        // wording.
        val title = if (v.level >= 2) "${v.title}: text from $sender" else "Suspicious text from $sender"
        // Here body is the first reason, not the SMS text. When the verdict has no reasons, the
        // fallback line is used, so every reasonless alert from one sender shares a single id.
        val body = v.reasons.firstOrNull() ?: "Open SAIDAH to see why."
        val notif = NotificationCompat.Builder(ctx, SCAMS)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setColor(0xFFEF4444.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$body\nDon't tap links or reply. SAIDAH hid the original alert."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openApp(ctx, "texts"))
            .setAutoCancel(true)
            .build()
        post(ctx, (sender + body).hashCode(), notif)
    }

    /** A new text arrived. [threadId] deep-links the tap into the conversation;
     *  [suspicious] flips the accent + prefix so risk-flagged texts stand out. */
    fun message(ctx: Context, who: String, body: String, threadId: Long, suspicious: Boolean) {
        // Amber accent for suspicious texts, purple for the rest.
        val accent = if (suspicious) 0xFFF59E0B.toInt() else 0xFFA855F7.toInt()
        val title = if (suspicious) "Be careful: $who" else who
        val text = if (suspicious) "Looks suspicious. $body" else body
        // A threadId of 0 or more deep-links the tap to "chat:<id>". A negative id opens the inbox
        // instead.
        val notif = NotificationCompat.Builder(ctx, MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setColor(accent)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openApp(ctx, if (threadId >= 0) "chat:$threadId" else "inbox"))
            .setAutoCancel(true)
            .build()
        // Key by thread so successive texts in one conversation replace a single
        // banner instead of stacking. Unknown-thread texts fall back to a shared key.
        post(ctx, if (threadId >= 0) (5000 + threadId).toInt() else 4999, notif)
    }

    /** Cancel the message notification for a thread. */
    fun clearThread(ctx: Context, threadId: Long) {
        // This must match the id message() posts with: thread 42 gives 5042 in both places. Fixed
        // ids 4040, 4041 and 4999 stay below 5000, so they never collide with a thread's id.
        NotificationManagerCompat.from(ctx).cancel((5000 + threadId).toInt())
    }

    /** A scam text was moved to the Scam folder. Quiet note only — no sound,
     *  no message content shown. */
    fun stoppedText(ctx: Context, who: String) {
        // Set silent, on a low-importance channel, and the body names only the sender.
        val n = NotificationCompat.Builder(ctx, STOPPED)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setColor(0xFFEF4444.toInt())
            .setContentTitle("SAIDAH stopped a scam text")
            .setContentText("From $who. It's in your Scam folder.")
            .setSilent(true)
            .setContentIntent(openApp(ctx, "scam"))
            .setAutoCancel(true)
            .build()
        // A fixed id, so only the latest stopped-text note is shown.
        post(ctx, 4041, n)
    }

    /** Tell the user a call was blocked. */
    fun blockedCall(ctx: Context, who: String, reason: String) {
        val n = NotificationCompat.Builder(ctx, BLOCKED)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setColor(0xFFA855F7.toInt())
            .setContentTitle("Blocked a call from $who")
            .setContentText(reason)
            .setContentIntent(openApp(ctx, "calls"))
            .setAutoCancel(true)
            .build()
        // A fixed id, so each blocked call replaces the previous note.
        post(ctx, 4040, n)
    }
}
