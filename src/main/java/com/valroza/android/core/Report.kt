/*
 * An immutable report record whose sent flag defaults to false.
 */
package com.valroza.android.core

data class Report(val id: Long, val time: Long, val number: String, val kind: String, val note: String, val sent: Boolean = false)
