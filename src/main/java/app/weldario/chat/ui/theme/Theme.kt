/*
 * Defines five named color sets for the chat UI and turns a theme name into a Material3 theme
 * around the given content. WeldaRioChatTheme resolves the name through echoThemeByName, so an
 * unknown name gives the default set. It then builds a dark or light color scheme depending on the
 * set's isDark flag. After composition it matches the system bar icons to that flag. Finally it
 * applies MaterialTheme with the scheme and the package's Typography.
 */
package app.weldario.chat.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ── 主题配色集 ──────────────────────────────────────────────

val ThemeDefault = EchoThemeColors(
    name = "default", bg = DefaultBg,
    self1 = DefaultSelf1, self2 = DefaultSelf2, accent = DefaultAccent,
    other = DefaultOther, border = DefaultBorder, textSub = DefaultTextSub,
    isDark = true,
)

/**
 * This is the only set with isDark false, so it alone goes through lightColorScheme and gets dark
 * system bar icons.
 */
val ThemeLight = EchoThemeColors(
    name = "light", bg = LightBg,
    self1 = LightSelf1, self2 = LightSelf2, accent = LightAccent,
    other = LightOther, border = LightBorder, textSub = LightTextSub,
    isDark = false,
)

val ThemeAurora = EchoThemeColors(
    name = "aurora", bg = AuroraBg,
    self1 = AuroraSelf1, self2 = AuroraSelf2, accent = AuroraAccent,
    other = AuroraOther, border = AuroraBorder, textSub = AuroraTextSub,
    isDark = true,
)

val ThemeSunset = EchoThemeColors(
    name = "sunset", bg = SunsetBg,
    self1 = SunsetSelf1, self2 = SunsetSelf2, accent = SunsetAccent,
    other = SunsetOther, border = SunsetBorder, textSub = SunsetTextSub,
    isDark = true,
)

/**
 * The same color is passed for self1 and self2, so primary and secondary are identical under this
 * theme.
 */
val ThemeMinimal = EchoThemeColors(
    name = "minimal", bg = MinimalBg,
    self1 = MinimalSelf, self2 = MinimalSelf, accent = MinimalAccent,
    other = MinimalOther, border = MinimalBorder, textSub = MinimalTextSub,
    isDark = true,
)

/** 根据主题名查找配色，未匹配时回落到默认 */
fun echoThemeByName(name: String): EchoThemeColors = when (name) {
    "light"   -> ThemeLight
    "aurora"  -> ThemeAurora
    "sunset"  -> ThemeSunset
    "minimal" -> ThemeMinimal
    else      -> ThemeDefault
}

/** 全部主题列表 */
fun allThemes(): List<EchoThemeColors> =
    listOf(ThemeDefault, ThemeLight, ThemeAurora, ThemeSunset, ThemeMinimal)

// ── Material3 集成 ──────────────────────────────────────────

/**
 * AI 聊天 Material3 主题包装
 *
 * @param themeName 主题标识（default / light / aurora / sunset / minimal）
 */
@Composable
fun WeldaRioChatTheme(
    themeName: String = "default",
    content: @Composable () -> Unit,
) {
    // Matching is exact and case-sensitive: "Light" or "" both resolve to ThemeDefault.
    val colors = echoThemeByName(themeName)

    // Dark sets get white text on every background role; any color role not passed keeps the
    // builder's default.
    val colorScheme = if (colors.isDark) {
        darkColorScheme(
            primary = colors.self1,
            onPrimary = Color.White,
            secondary = colors.self2,
            background = colors.bg,
            onBackground = Color.White,
            surface = colors.bg,
            onSurface = Color.White,
            surfaceVariant = colors.other,
            onSurfaceVariant = colors.textSub,
            error = Color(0xFFF87171),
            outline = colors.border,
            outlineVariant = colors.border,
        )
    } else {
        // Here onSurfaceVariant is a fixed black at about half alpha instead of colors.textSub,
        // and body text uses one fixed dark color.
        lightColorScheme(
            primary = colors.self1,
            onPrimary = Color.White,
            secondary = colors.self2,
            background = colors.bg,
            onBackground = Color(0xFF1A1A2E),
            surface = colors.bg,
            onSurface = Color(0xFF1A1A2E),
            surfaceVariant = colors.other,
            onSurfaceVariant = Color(0x80000000),
            error = Color(0xFFB3261E),
            outline = colors.border,
            outlineVariant = colors.border,
        )
    }

    // 同步状态栏 / 导航栏图标的明暗外观
    val view = LocalView.current
    // In edit mode, as in layout previews, the bar update is skipped, so no Activity is needed
    // there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar appearance follows a
        // theme switch.
        SideEffect {
            val window = (view.context as Activity).window
            val controller = WindowCompat.getInsetsController(window, view)
            // A true flag asks for dark icons on a light bar, so only the light theme turns it on.
            controller.isAppearanceLightStatusBars = !colors.isDark
            controller.isAppearanceLightNavigationBars = !colors.isDark
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content,
    )
}
