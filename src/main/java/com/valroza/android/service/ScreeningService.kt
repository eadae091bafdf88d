package com.valroza.android.service

import android.telecom.Call
import android.telecom.CallScreeningService
import com.valroza.android.core.Alerts
import com.valroza.android.core.Contacts
import com.valroza.android.core.Event
import com.valroza.android.core.GhostKill
import com.valroza.android.core.Guard
import com.valroza.android.core.NumberInfo
import com.valroza.android.core.Store

/**
 * Call screener. Decides whether an incoming call is allowed, blocked or silenced from your
 * contacts, your block list, the Premium feed and an online number check (capped at 2.5 seconds).
 */
class ScreeningService : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        // Outgoing calls get an empty response, which lets them through untouched.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) {
            respondToCall(details, CallResponse.Builder().build()); return
        }
        // A call with no handle gets an empty number and is treated as private.
        val number = details.handle?.schemeSpecificPart ?: ""
        val norm = Store.norm(number)
        // Look the number up online (capped at 2.5s) only when no contact, block list or
        // feed entry already decides the call, and the number is long enough to check.
        Thread {
            // This runs off the callback thread because the online check can block for up to 2500
            // ms. An empty number skips the block-list lookup.
            val info = if (Contacts.nameFor(this, number) != null ||
                norm.length > 0 && Store.blockReason(norm) != null) null
            else if (Guard.onFeed(this, norm)) null
            else if (norm.length >= 7) GhostKill.lookup(norm, 2500) else null
            // The response must be sent even when deciding fails, or the call is left waiting.
            try { decide(details, number, info) }
            catch (e: Exception) {
                // Never leave a call hanging on an unexpected error.
                respondToCall(details, CallResponse.Builder().build())
            }
        }.start()
    }

    private fun decide(details: Call.Details, raw: String, info: NumberInfo?) {
        val norm = Store.norm(raw)
        val display = Store.pretty(raw)
        val contact = Contacts.nameFor(this, raw)
        // An empty number is never looked up, so private callers fall through to the silence or
        // allow branch.
        val blockReason = if (norm.isEmpty()) null else Store.blockReason(norm)
        val b = CallResponse.Builder()
        val event: Event
        // Branch order sets priority: a contact always wins, even over a block-list entry or a
        // dangerous verdict.
        when {
            contact != null -> {
                event = Event(Store.newId(), System.currentTimeMillis(), "call", "allowed", contact, "In your contacts")
            }
            // Your own block list hard-blocks when blocking is on.
            blockReason != null && Store.blockListed -> {
                // Rejecting without a notification means a blocked call leaves no missed-call
                // alert; the app's own alert replaces it.
                b.setDisallowCall(true).setRejectCall(true).setSkipNotification(true)
                Alerts.blockedCall(this, display, blockReason)
                event = Event(Store.newId(), System.currentTimeMillis(), "call", "blocked", display, blockReason)
            }
            // Premium feed (GhostKill.us scam list), honored only when blocking is on.
            Store.blockListed && Guard.onFeed(this, norm) -> {
                b.setDisallowCall(true).setRejectCall(true).setSkipNotification(true)
                val why = "GhostKill.us scam list (Premium)"
                Alerts.blockedCall(this, display, why)
                event = Event(Store.newId(), System.currentTimeMillis(), "call", "blocked", display, why)
            }
            // Hard-block callers the online check flags as dangerous, when blocking is on.
            info != null && info.dangerous && Store.blockListed -> {
                val why = "GhostKill.us: ${info.short()}"
                b.setDisallowCall(true).setRejectCall(true).setSkipNotification(true)
                Alerts.blockedCall(this, display, why)
                event = Event(Store.newId(), System.currentTimeMillis(), "call", "blocked", display, why, "", 0, info.reasons())
            }
            // This branch is reached only when nothing blocked the call, including whenever
            // blocking is off.
            Store.silenceUnknown -> {
                b.setSilenceCall(true)
                val why = if (norm.isEmpty()) "Private number, silenced" else "Not in contacts, silenced"
                event = Event(Store.newId(), System.currentTimeMillis(), "call", "silenced", display, why)
            }
            else -> {
                // Let it ring; the check's verdict is saved for the log.
                val why = when {
                    norm.isEmpty() -> "Private number"
                    info == null -> "Not checked (offline)"
                    // Any reports, e.g. 0 + 1, earn a warning in the log, but the call still
                    // rings.
                    info.reports + info.ftc > 0 -> "Careful: ${info.short()}"
                    else -> "No reports on this number"
                }
                val reasons = info?.reasons() ?: emptyList()
                event = Event(Store.newId(), System.currentTimeMillis(), "call", "allowed", display, why, "", 0, reasons)
            }
        }
        // The response goes out before the event is saved, so saving never holds up the call.
        respondToCall(details, b.build())
        Store.addEvent(event)
    }
}
