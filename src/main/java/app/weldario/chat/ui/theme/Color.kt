/*
 * Defines five palettes (Default, Light, Aurora, Sunset, Minimal) as ARGB constants, with bg,
 * accent, other, border and textSub colors in each. Colors whose first byte is below FF are
 * translucent and blend over whatever is drawn underneath them.
 */
package app.weldario.chat.ui.theme

import androidx.compose.ui.graphics.Color

val DefaultBg = Color(0xFF050010)

val DefaultSelf1 = Color(0xFF7C3AED)

val DefaultSelf2 = Color(0xFF9333EA)

val DefaultAccent = Color(0xFFA78BFA)

/**
 * The alpha byte 0x14 is 20 of 255, which makes this white about 8% opaque.
 */
val DefaultOther = Color(0x14FFFFFF)

val DefaultBorder = Color(0x1AFFFFFF)

val DefaultTextSub = Color(0x73FFFFFF)

val LightBg = Color(0xFFF2F2F8)

val LightSelf1 = Color(0xFF7C3AED)

val LightSelf2 = Color(0xFF9333EA)

val LightAccent = Color(0xFF7C3AED)

val LightOther = Color(0xFFE9E9F2)

val LightBorder = Color(0x1A000000)

val LightTextSub = Color(0x80000000)

val AuroraBg = Color(0xFF060D1F)

val AuroraSelf1 = Color(0xFF0EA5E9)

val AuroraSelf2 = Color(0xFF2563EB)

val AuroraAccent = Color(0xFF38BDF8)

val AuroraOther = Color(0x1A38BDF8)

val AuroraBorder = Color(0x3838BDF8)

val AuroraTextSub = Color(0x73FFFFFF)

val SunsetBg = Color(0xFF150A05)

val SunsetSelf1 = Color(0xFFF97316)

val SunsetSelf2 = Color(0xFFEF4444)

val SunsetAccent = Color(0xFFFB923C)

val SunsetOther = Color(0x1AFB923C)

val SunsetBorder = Color(0x40FB923C)

val SunsetTextSub = Color(0x80FFFFFF)

val MinimalBg = Color(0xFF111111)

/**
 * Minimal defines a single Self color, where the other palettes define a Self1/Self2 pair.
 */
val MinimalSelf = Color(0xFF3A3A3A)

val MinimalAccent = Color(0xFF9CA3AF)

val MinimalOther = Color(0x1AFFFFFF)

val MinimalBorder = Color(0x1FFFFFFF)

val MinimalTextSub = Color(0x73FFFFFF)
