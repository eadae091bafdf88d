/*
 * One breach entry parsed from the identity API's breaches array.
 */
package com.valroza.android.core

data class IdBreach(
    val name: String, val date: String, val accounts: Long,
    val leaked: List<String>, val advice: List<String>
)
