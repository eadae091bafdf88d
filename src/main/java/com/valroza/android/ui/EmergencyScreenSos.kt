/*
 * Drives a hold-to-send SOS button. pressAndHold starts a countdown job on the caller's scope that
 * fills a shared progress value and then calls fireSos. An early release cancels that job. sendSos
 * reads a location on the IO dispatcher only when location is on, and otherwise passes null.
 */
package com.valroza.android.ui

import android.content.Context

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.valroza.android.core.Trusted

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Fills the hold progress over 3 seconds, then fires the SOS.
private suspend fun runSosCountdown(
    progress: MutableFloatState, ctx: Context, full: Boolean,
    call: (String) -> Unit, msg: MutableState<String?>, sosDone: MutableState<Boolean>,
) {
    val start = System.currentTimeMillis()
    while (true) {
        // The fraction is elapsed milliseconds over 3000. For example, 1500 ms gives 0.5. Any
        // overshoot past 1 is clamped before it is displayed.
        val f = ((System.currentTimeMillis() - start) / 3000f)
        progress.floatValue = f.coerceAtMost(1f)
        if (f >= 1f) break
        delay(30)
    }
    fireSos(ctx, full, call, { msg.value = it }, { sosDone.value = it })
}

// Runs the countdown while the button is held; releasing early cancels it and resets the progress.
internal suspend fun PressGestureScope.pressAndHold(
    scope: kotlinx.coroutines.CoroutineScope, progress: MutableFloatState, ctx: Context,
    full: Boolean, call: (String) -> Unit, msg: MutableState<String?>, sosDone: MutableState<Boolean>,
) {
    // The countdown runs on the outer scope, so this gesture can keep suspending until release
    // while it runs.
    val job = scope.launch { runSosCountdown(progress, ctx, full, call, msg, sosDone) }
    tryAwaitRelease()
    job.cancel()
    progress.floatValue = 0f
}

private suspend fun currentLocation(ctx: Context) =
    withContext(Dispatchers.IO) { if (Trusted.locationOn(ctx)) Trusted.location(ctx) else null }

internal suspend fun sendSos(ctx: Context, setMsg: (String) -> Unit) {
    val loc = currentLocation(ctx)
    // If the texting activity fails to launch, setMsg reports it and the exception is not
    // rethrown.
    try { ctx.startActivity(Trusted.sosComposeIntent(ctx, Trusted.sosText(loc))) }
    catch (e: Exception) { setMsg("Couldn't open your texting app.") }
}
