/*
 * Holds the shared Compose colors as fixed values on one singleton object, so screens refer to a
 * tone by name instead of repeating hex literals.
 */
package com.valroza.android.ui

import androidx.compose.ui.graphics.Color

/** Restrained dark palette. */
object C {
    /**
     * Each value is a packed ARGB literal whose leading FF sets full alpha, so none of these
     * colors is translucent.
     */
    val bg = Color(0xFF0A0E1A)
    val nav = Color(0xFF0D1222)
    val card = Color(0xFF111729)
    val border = Color(0xFF1F2940)
    val border2 = Color(0xFF2A3557)
    val chip = Color(0xFF1A2140)

    val text = Color(0xFFE6EAF5)
    val muted = Color(0xFFA3ADC8)
    val faint = Color(0xFF7D88A6)

    val purple = Color(0xFF7C3AED)
    val purple2 = Color(0xFFA855F7)
    val lilac = Color(0xFFE9D5FF)
    val lilac2 = Color(0xFFC4B5FD)

    val cyan = Color(0xFF22D3EE)
    val cyan2 = Color(0xFF67E8F9)

    val pink = Color(0xFFEC4899)
    val pink2 = Color(0xFFF472B6)

    /**
     * Green, red and amber each pair a bright tone with a much darker Bg tone.
     */
    val green = Color(0xFF4ADE80)
    val greenBg = Color(0xFF0F3B2E)
    val red = Color(0xFFF87171)
    val redBg = Color(0xFF3B1219)
    val redSolid = Color(0xFFDC2626)

    val amber = Color(0xFFFBBF24)
    val amberBg = Color(0xFF3A2A0A)
}
