package com.valroza.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.valroza.android.core.IdResult
import com.valroza.android.core.IdentityApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

// Verifies the code on the IO dispatcher; on success saves the returned
// token and shows the result, otherwise shows the error.
suspend fun verifyAndSave(
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    context: Context,
    resultState: MutableState<IdResult?>,
    noteState: MutableState<Pair<String, Color>?>,
) {
    // Lower-cased the same way as when the code was sent, so both calls use the same email.
    val email = emailState.value.lowercase(Locale.US)
    val result = withContext(Dispatchers.IO) { verifyCode(email, codeState) }
    busyState.value = false
    if (result.ok) {
        // An ok result without a token is still shown, but nothing is saved.
        result.token?.let { IdentityApi.save(context, email, it) }
        resultState.value = result
        // Clears any earlier note, such as the code-sent message, once the result is shown.
        noteState.value = null
    } else {
        noteState.value = (result.error ?: "Something went wrong.") to C.red
    }
}
