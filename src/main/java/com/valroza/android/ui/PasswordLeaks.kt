package com.valroza.android.ui

import com.valroza.android.core.IdentityApi

// Number of known leaks for the password, or null when the check failed.
suspend fun passwordLeaks(password: String): Long? =
    IdentityApi.passwordLeaks(password)
