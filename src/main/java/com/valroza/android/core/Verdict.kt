/*
 * Bundles a numeric level, a title and reason strings into one value-compared record.
 */
package com.valroza.android.core

data class Verdict(val level: Int, val title: String, val reasons: List<String>)
