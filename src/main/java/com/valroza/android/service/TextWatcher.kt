/*
 * Watches notifications from the default SMS app, the listed messaging apps and, when enabled,
 * WhatsApp, and runs each new non-summary message through ScamCheck. Every checked message has its
 * timing logged. A flagged one has its notification cancelled, an Event stored and a warning
 * raised through Alerts. A hash deque drops repeats.
 */
package com.valroza.android.service

import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.valroza.android.core.Alerts
import com.valroza.android.core.Event
import com.valroza.android.core.ScamCheck
import com.valroza.android.core.Store

/**
 * Reads text-message notifications from messaging apps and flags scams.
 */
class TextWatcher : NotificationListenerService() {

    /**
     * Holds hashes of the most recent 80 messages, built from package, sender and body, with the
     * oldest dropped first. It lives only as long as this service instance.
     */
    private val seen = ArrayDeque<Int>()

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!Store.textShield) return
        val pkg = sbn.packageName ?: return
        if (pkg == packageName) return
        // If getDefaultSmsPackage throws, there is no default app, so only the listed apps pass.
        val smsPkg = try { Telephony.Sms.getDefaultSmsPackage(this) } catch (_: Exception) { null }
        if (pkg != smsPkg && pkg !in TEXT_APPS && !(Store.checkWhatsApp && pkg == WHATSAPP)) return

        val n = sbn.notification ?: return
        // Group summaries are skipped so a thread's summary isn't checked on top of its own
        // messages.
        if (n.flags and android.app.Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = n.extras ?: return
        val sender = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        val body = (extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(android.app.Notification.EXTRA_TEXT))?.toString()?.trim().orEmpty()
        if (sender.isEmpty() || body.isEmpty()) return

        val now = System.currentTimeMillis()
        val hash = (pkg + sender + body).hashCode()
        if (seen.contains(hash)) return
        seen.addLast(hash)
        while (seen.size > 80) seen.removeFirst()

        // The second argument is true when the sender has no digits, such as a saved name rather
        // than a raw number.
        val verdict = ScamCheck.checkText(body, !sender.any { it.isDigit() })

        // Record when the notification was created, posted and received here, with the verdict.
        Store.logTiming(sender, pkg, n.`when`, sbn.postTime, now, verdict.title)

        // Level 0 means not flagged, and the timing has already been logged above.
        if (verdict.level == 0) return

        // Remove the original notification; the warning takes its place.
        try { cancelNotification(sbn.key) } catch (_: Exception) {}

        // Format the sender when it is a phone number.
        val display = if (Store.looksLikeNumber(sender)) Store.pretty(sender) else sender
        // The stored body is capped at 600 characters and the reasons at 4.
        Store.addEvent(Event(Store.newId(), System.currentTimeMillis(), "text", "flagged",
            display, verdict.title, body.take(600), verdict.level, verdict.reasons.take(4)))
        Alerts.scamText(this, display, verdict)
    }

    companion object {
        // Messaging apps whose notifications are checked, besides the default SMS app.
        val TEXT_APPS = setOf(
            "com.google.android.apps.messaging", "com.samsung.android.messaging",
            "com.android.mms", "com.android.messaging", "com.motorola.messaging", "com.oneplus.mms",
        )
        const val WHATSAPP = "com.whatsapp"
    }
}
