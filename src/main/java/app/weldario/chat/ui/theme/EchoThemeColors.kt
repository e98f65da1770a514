/*
 * Bundles one named palette's colors with a dark flag, and compares palettes by value.
 */
package app.weldario.chat.ui.theme

import androidx.compose.ui.graphics.Color

data class EchoThemeColors(

    val name: String,
    val bg: Color,
    val self1: Color,
    val self2: Color,
    val accent: Color,
    val other: Color,
    val border: Color,
    val textSub: Color,
    val isDark: Boolean
)
