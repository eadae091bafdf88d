package com.valroza.android.ui

import com.valroza.android.core.IdResult
import com.valroza.android.core.IdentityApi

// Asks the service to email a verification code.
suspend fun sendCode(email: String): IdResult =
    IdentityApi.sendCode(email)
