package com.valroza.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Looks the password up in known leaks on the IO dispatcher, clears the
// entered password and shows a note coloured by the outcome.
suspend fun checkPassword(
    password: String,
    pwState: MutableState<String>,
    pwNoteState: MutableState<Pair<String, Color>?>,
) {
    // The lookup runs on Dispatchers.IO so it doesn't block the caller's thread; the state writes
    // below return to the caller's context.
    val leaks = withContext(Dispatchers.IO) { passwordLeaks(password) }
    // Clear the entered password whatever the outcome.
    pwState.value = ""
    // Null is checked first so the comparison below sees a Long; zero leaks gives the green note.
    pwNoteState.value = when {
        leaks == null -> "Couldn't check right now. Try again." to C.amber
        // %,d groups digits by the default locale, e.g. 1234567 shows as 1,234,567.
        leaks > 0 -> String.format(
            "This password has leaked %,d times. Stop using it everywhere and pick a new one.",
            leaks
        ) to C.red
        else -> "Good: this password isn't in any known leak. Use it on one site only." to C.green
    }
}
