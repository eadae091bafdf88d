/*
 * Looks up a number on a background thread, then writes one Verdict to result, built from the
 * lookup, the block reason and whether the user reported the number.
 */
package com.valroza.android.ui

import androidx.compose.runtime.MutableState
import com.valroza.android.core.GhostKill
import com.valroza.android.core.Verdict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkNumber(
    number: String,
    blockReason: String?,
    mine: Boolean,
    checking: MutableState<Boolean>,
    checkedNumber: MutableState<String>,
    result: MutableState<Verdict?>
) {
    val info = withContext(Dispatchers.IO) { GhostKill.lookup(number) }
    // Cleared before the stale check, so the spinner stops even when this result is dropped.
    checking.value = false
    // Drop the result if a different number is being checked now.
    if (checkedNumber.value != number) return

    val ghost = info?.reasons() ?: emptyList()
    // The first match wins, so a blocked number skips the online risk checks, and a number the
    // user reported gets the online verdict when it has reports.
    result.value = when {
        blockReason != null -> Verdict(
            2, "On your block list", listOf(blockReason) + ghost
        )
        info != null && info.dangerous -> Verdict(
            2, if (info.riskLevel == "critical") "Scam confirmed" else "High risk", ghost
        )
        // The counts are summed, so one FTC complaint with zero reports already gives level 1.
        info != null && info.reports + info.ftc > 0 -> Verdict(1, "Suspicious", ghost)
        mine -> Verdict(
            1, "You reported this number", listOf("It's in your reports.") + ghost
        )
        info == null -> Verdict(
            0, "Couldn't check right now", listOf(
                "GhostKill.us didn't answer. Check your internet and try again.",
                "It's not on your block list."
            )
        )
        else -> Verdict(
            0, "No reports yet", listOf(
                "Nobody has reported this number on GhostKill.us.",
                "No FTC complaints on file."
            )
        )
    }
}
