/*
 * Passes through Updates.latestBuild(), whose result may be null.
 */
package com.valroza.android.ui

import com.valroza.android.core.Updates

suspend fun fetchLatestBuild(): Int? = Updates.latestBuild()
