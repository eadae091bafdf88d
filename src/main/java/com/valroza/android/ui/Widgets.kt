/*
 * Shared Compose building blocks for the screens: the dark theme, bordered cards, pills, two
 * button styles, a toggle row, section labels, text field colours and the back icon. They take
 * their colours from the palette object C. None of them holds state, so each one draws only from
 * its arguments, and the caller owns every value and reacts to every callback.
 */
package com.valroza.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's dark Material theme, built from the palette in [C]. */
@Composable
fun SaidahTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.purple, secondary = C.cyan, background = C.bg, surface = C.card,
            onPrimary = Color.White, onBackground = C.text, onSurface = C.text, error = C.red,
        ),
        content = content,
    )
}

/** A small rounded label. */
@Composable
fun Pill(text: String, bg: Color, fg: Color) {
    Text(
        text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** A bordered card; [accent], when given, colours the border instead of [borderColor]. */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    borderColor: Color = C.border,
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.card)
            .border(1.dp, accent ?: borderColor, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color = C.purple,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When enabled is false, the button uses the chip and faint colours, which is how the report
    // screen's button looks until a kind and a number are given.
    Button(
        onClick = onClick, modifier = modifier, enabled = enabled, shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor, contentColor = Color.White,
            disabledContainerColor = C.chip, disabledContentColor = C.faint,
        ),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, color: Color = C.lilac2, onClick: () -> Unit) {
    // There is no enabled flag, so a GhostButton always accepts taps, and callers that need to
    // block repeats must do it themselves, as the update check does.
    OutlinedButton(
        onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, C.border2),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // The text is upper-cased here, so callers pass normal-case labels.
    Text(text.uppercase(), modifier = modifier, color = C.faint, fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

@Composable
fun ToggleRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(title, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(desc, color = C.muted, fontSize = 12.sp)
        }
        // The switch only shows the checked value it is given and reports taps through onChange.
        // It does not flip until the caller feeds back a new checked value.
        Switch(
            checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = C.purple, uncheckedTrackColor = C.chip),
        )
    }
}

@Composable
fun FeatureRow(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("✓", color = C.green, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(text, color = C.text, fontSize = 14.sp)
    }
}

/**
 * Marked composable because OutlinedTextFieldDefaults.colors has to be called during composition.
 */
@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = C.text, unfocusedTextColor = C.text,
    focusedBorderColor = C.purple2, unfocusedBorderColor = C.border2,
    focusedLabelColor = C.lilac2, unfocusedLabelColor = C.muted, cursorColor = C.lilac2,
)

/** The back icon shown in every screen's header. */
@Composable
fun BackArrow() {
    // contentDescription gives screen readers the word Back, and the auto-mirrored icon flips to
    // point the other way in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = C.text)
}
