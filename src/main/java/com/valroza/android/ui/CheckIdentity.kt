package com.valroza.android.ui

import com.valroza.android.core.IdResult
import com.valroza.android.core.IdentityApi

// Checks a saved email and token and returns the IdResult.
suspend fun checkIdentity(email: String, token: String): IdResult =
    IdentityApi.check(email, token)
