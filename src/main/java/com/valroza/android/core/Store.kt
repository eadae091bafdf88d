/*
 * Keeps the app's event log, blocked numbers, manual reports, quarantined texts and option flags
 * in memory, and saves them all as one JSON file. init must run first: it sets the file and loads
 * any saved state. Each public mutation holds the object's lock, changes a list, then calls save.
 * save rewrites the whole file and then bumps changes, so observers can refresh. Timing entries
 * are the exception: they stay in memory and only bump changes.
 */
package com.valroza.android.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Chronological log, explicit blocks, manual reports, quarantined texts and settings, persisted as JSON.  */
object Store {
    /**
     * Set only by init; until then, save's write fails inside its try and nothing is persisted.
     */
    private lateinit var file: File
    /**
     * Kept newest first. addEvent inserts at index 0, and load appends in the saved order, which
     * is the same order.
     */
    private val events = mutableListOf<Event>()
    private val reports = mutableListOf<Report>()
    /**
     * Keys are always passed through norm before they are stored, and the map keeps insertion
     * order for blockedNumbers and for the saved JSON.
     */
    private val blocked = LinkedHashMap<String, String>() // number -> reason
    /** WhatsApp scanner timing log entry (diagnostic; newest first; kept in memory only). */
    data class Timing(val sender: String, val app: String, val messageAt: Long, val postedAt: Long, val seenAt: Long, val verdict: String)
    /**
     * Newest entry at the front, at most 12 entries.
     */
    private val timings = ArrayDeque<Timing>()
    /**
     * These flags are volatile so other threads can read them without taking the lock. setOption
     * and load write them.
     */
    @Volatile var blockListed = true
    /** Auto-remove incoming calls from numbers not saved as contacts. Default off. */
    @Volatile var silenceUnknown = false
    /** Pull texts from non-contacts out of the inbox (Screener) and score them. */
    @Volatile var textShield = true
    /** Enables the WhatsApp checks. Default off. */
    @Volatile var checkWhatsApp = false
    /** Diagnostic: incoming SMS texts quarantined (unread, scored). */
    private val quarantine = mutableListOf<ScamText>()
    /** Bumped on every save; the service/UI observe this to refresh without polling. */
    val changes = MutableStateFlow(0)

    /**
     * Must be called before any other member that touches the file. Calling it again appends the
     * saved data to the lists already in memory.
     */
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "saidah.json")
        load()
    }

    // ── Normalization ──
    fun norm(raw: String?): String {
        // Keeps only digits and drops a leading country 1 from 11-digit numbers. For example, "+1
        // (555) 123-4567" gives "15551234567" and then "5551234567". A null input gives "".
        var d = (raw ?: "").filter { it.isDigit() }
        if (d.length == 11 && d.startsWith("1")) d = d.substring(1)
        return d
    }

    fun pretty(raw: String?): String {
        val n = norm(raw)
        // For example, "5551234567" becomes "(555) 123-4567". Seven to nine digits, or twelve or
        // more, get a "+" prefix. One to six digits are returned as they are.
        return when {
            n.isEmpty() -> "Private number"
            n.length == 10 -> "(${n.substring(0, 3)}) ${n.substring(3, 6)}-${n.substring(6)}"
            n.length > 6 -> "+$n"
            else -> n
        }
    }

    /** True if an "address" is really a phone number: at least 4 digits and only digits or "+-() ." characters. */
    fun looksLikeNumber(s: String?): Boolean {
        val t = (s ?: "").trim()
        if (t.isEmpty()) return false
        val digits = t.count { it.isDigit() }
        // For example, "12-34" is true, and "Bank1234" is false because of the letters.
        return digits >= 4 && t.all { it.isDigit() || it in "+-() ." }
    }

    // ── Reads ──
    @Synchronized fun events() = events.toList()
    @Synchronized fun reports() = reports.toList()
    @Synchronized fun blockedNumbers(): Map<String, String> = LinkedHashMap(blocked)
    /**
     * The number is normalized first, so any formatting of the same digits matches.
     */
    @Synchronized fun blockReason(number: String) = blocked[norm(number)]
    @Synchronized fun wasReported(number: String) = reports.any { it.number == norm(number) }

    // ── Quarantined texts ──
    @Synchronized fun scamTexts() = quarantine.toList()
    @Synchronized fun scamText(id: Long) = quarantine.firstOrNull { it.id == id }
    /**
     * The new text goes to the front. Texts older than 30 days (30 × 86,400,000 ms) are then
     * dropped, and the oldest are trimmed from the end to keep 300. A text whose own time is
     * already past the cutoff is dropped at once.
     */
    @Synchronized fun addScamText(t: ScamText) {
        quarantine.add(0, t)
        // auto-purge anything older than 30 days; also cap total items to 300
        val cut = System.currentTimeMillis() - 30L * 86_400_000
        quarantine.removeAll { it.time < cut }
        while (quarantine.size > 300) quarantine.removeAt(quarantine.lastIndex)
        save()
    }
    @Synchronized fun removeScamText(id: Long) { quarantine.removeAll { it.id == id }; save() }
    @Synchronized fun clearScamTexts() { quarantine.clear(); save() }

    // ── Mutations ──
    @Synchronized fun addEvent(e: Event) {
        events.add(0, e)
        // The cap is 500 events, with the oldest removed from the end.
        while (events.size > 500) events.removeAt(events.lastIndex)
        save()
    }
    @Synchronized fun removeEvent(id: Long) { events.removeAll { it.id == id }; save() }

    @Synchronized fun block(number: String, reason: String) {
        // A number with no digits is ignored, and nothing is saved.
        val n = norm(number); if (n.isEmpty()) return
        blocked[n] = reason; save()
    }
    /**
     * Saves even when the number was not blocked.
     */
    @Synchronized fun unblock(number: String) { blocked.remove(norm(number)); save() }

    @Synchronized fun addReport(number: String, kind: String, note: String): Report {
        // The number is normalized and the note trimmed, so wasReported matches on the same
        // digits.
        val r = Report(newId(), System.currentTimeMillis(), norm(number), kind, note.trim())
        reports.add(0, r)
        while (reports.size > 300) reports.removeAt(reports.lastIndex)
        save()
        return r
    }
    @Synchronized fun markSent(ids: Set<Long>) {
        // Matching reports are replaced by copies marked sent. Ids that are not found are ignored,
        // and the file is saved either way.
        for (i in reports.indices) if (reports[i].id in ids) reports[i] = reports[i].copy(sent = true)
        save()
    }

    /**
     * An unknown key changes nothing but still triggers a save.
     */
    @Synchronized fun setOption(key: String, on: Boolean) {
        when (key) {
            "silenceUnknown" -> silenceUnknown = on
            "checkWhatsApp" -> checkWhatsApp = on
            "blockListed" -> blockListed = on
            "textShield" -> textShield = on
        }
        save()
    }

    /**
     * The value comes from a monotonic clock, not wall time, so it carries no date.
     */
    fun newId(): Long = System.nanoTime()

    // ── WhatsApp scanner timing log ──
    // Each entry keeps the message's own creation time, when the notification was posted,
    // and when it was seen; only the newest 12 are kept.
    @Synchronized fun logTiming(sender: String, app: String, messageAt: Long, postedAt: Long, seenAt: Long, verdict: String) {
        // Nothing is saved here; only the in-memory deque changes.
        timings.addFirst(Timing(sender, app, messageAt, postedAt, seenAt, verdict))
        while (timings.size > 12) timings.removeLast()
        // Observers are notified without a file write.
        changes.value += 1
    }
    @Synchronized fun timings() = timings.toList()

    /**
     * save calls this after every write, and other code can call it to force a refresh.
     */
    fun bump() { changes.value += 1 }

    // ── Persistence ──
    @Synchronized private fun load() {
        // With no file, the lists stay empty and the flags keep their declared defaults.
        if (!file.exists()) return
        try {
            val root = JSONObject(file.readText())
            // Missing keys fall back to the same defaults as the field declarations.
            root.optJSONObject("settings")?.let {
                blockListed = it.optBoolean("blockListed", true)
                silenceUnknown = it.optBoolean("silenceUnknown", false)
                textShield = it.optBoolean("textShield", true)
                checkWhatsApp = it.optBoolean("checkWhatsApp", false)
            }
            root.optJSONObject("blocked")?.let { b ->
                for (k in b.keys()) blocked[k] = b.optString(k)
            }
            root.optJSONArray("events")?.let { a ->
                for (i in 0 until a.length()) {
                    // A non-object entry throws here. The catch below then stops loading, and
                    // entries read before it are kept.
                    val o = a.getJSONObject(i)
                    val reasons = o.optJSONArray("reasons")
                    events.add(
                        Event(
                            id = o.optLong("id"), time = o.optLong("time"), kind = o.optString("kind"),
                            action = o.optString("action"), who = o.optString("who"), label = o.optString("label"),
                            detail = o.optString("detail"), level = o.optInt("level"),
                            reasons = if (reasons == null) emptyList() else (0 until reasons.length()).map { reasons.optString(it) },
                        )
                    )
                }
            }
            root.optJSONArray("quarantine")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    val reasons = o.optJSONArray("reasons")
                    // subId is -1 when it is absent from older saved entries.
                    quarantine.add(
                        ScamText(
                            id = o.optLong("id"), from = o.optString("from"), body = o.optString("body"),
                            time = o.optLong("time"), level = o.optInt("level"), title = o.optString("title"),
                            reasons = if (reasons == null) emptyList() else (0 until reasons.length()).map { reasons.optString(it) },
                            subId = o.optInt("subId", -1),
                        )
                    )
                }
            }
            root.optJSONArray("reports")?.let { a ->
                for (i in 0 until a.length()) {
                    val o = a.getJSONObject(i)
                    reports.add(
                        Report(
                            id = o.optLong("id"), time = o.optLong("time"), number = o.optString("number"),
                            kind = o.optString("kind"), note = o.optString("note"), sent = o.optBoolean("sent"),
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // unreadable file: keep whatever was loaded so far
        }
    }

    /**
     * Serializes every list and flag on each call, so the cost grows with the capped list sizes.
     */
    @Synchronized private fun save() {
        val root = JSONObject()
        val s = JSONObject().apply {
            put("blockListed", blockListed)
            put("silenceUnknown", silenceUnknown)
            put("textShield", textShield)
            put("checkWhatsApp", checkWhatsApp)
        }
        root.put("settings", s)
        val b = JSONObject()
        for ((k, v) in blocked) b.put(k, v)
        root.put("blocked", b)
        root.put("events", JSONArray().apply {
            for (e in events) put(JSONObject().apply {
                put("id", e.id); put("time", e.time); put("kind", e.kind); put("action", e.action)
                put("who", e.who); put("label", e.label); put("detail", e.detail)
                // Reasons are stored as a JSON array of strings and read back with optString.
                put("level", e.level); put("reasons", JSONArray(e.reasons))
            })
        })
        root.put("quarantine", JSONArray().apply {
            for (e in quarantine) put(JSONObject().apply {
                put("id", e.id); put("from", e.from); put("body", e.body); put("time", e.time)
                put("level", e.level); put("title", e.title); put("reasons", JSONArray(e.reasons)); put("subId", e.subId)
            })
        })
        root.put("reports", JSONArray().apply {
            for (r in reports) put(JSONObject().apply {
                put("id", r.id); put("time", r.time); put("number", r.number)
                put("kind", r.kind); put("note", r.note); put("sent", r.sent)
            })
        })
        try {
            // The text is written to a temporary file and then renamed over the real one, so an
            // interrupted write does not truncate the saved data.
            val tmp = File(file.parentFile, "saidah.json.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(file)
        } catch (_: Exception) {
            // best-effort; next save retries
        }
        // This runs after the try, so observers are notified even when the write failed.
        bump()
    }
}
