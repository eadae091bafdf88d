/*
 * Holds a background and foreground Compose color as one private value.
 */
package com.valroza.android.ui

import androidx.compose.ui.graphics.Color

private data class Tone(val bg: Color, val fg: Color)
