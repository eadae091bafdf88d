package com.valroza.android.ui

import androidx.compose.runtime.MutableState
import com.valroza.android.core.IdResult
import com.valroza.android.core.IdentityApi

// Verifies the entered code for the email and returns the IdResult.
suspend fun verifyCode(email: String, codeState: MutableState<String>): IdResult =
    IdentityApi.verify(email, codeState.value)
