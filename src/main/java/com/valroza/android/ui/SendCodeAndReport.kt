package com.valroza.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

// Sends a code to the lower-cased email, then moves to the code step on
// success or shows the error.
suspend fun sendCodeAndReport(
    emailState: MutableState<String>,
    busyState: MutableState<Boolean>,
    stepState: MutableState<String>,
    noteState: MutableState<Pair<String, Color>?>,
) {
    // Locale.US keeps lower-casing the same on every device, whatever its language setting.
    val email = emailState.value.lowercase(Locale.US)
    val result = withContext(Dispatchers.IO) { sendCode(email) }
    // Busy is cleared on both outcomes, once the send has returned.
    busyState.value = false
    if (result.ok) {
        stepState.value = "code"
        noteState.value = (result.message ?: "We emailed you a code.") to C.green
    } else {
        noteState.value = (result.error ?: "Something went wrong.") to C.red
    }
}
