/*
 * Builds the app's Material 3 light and dark colour schemes from the palette constants, and
 * HotspotkuTheme picks one of them. Two composable getters give success and danger colours that
 * switch with the system dark setting.
 */
package com.welnonex.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Semantic colours that follow the system light/dark setting, like HotspotkuTheme's default.
val successGreen: Color
    /**
     * These getters call isSystemInDarkTheme directly. They agree with the scheme only when
     * HotspotkuTheme runs with its default darkTheme argument.
     */
    @Composable get() = if (isSystemInDarkTheme()) SuccessGreenDark else SuccessGreen
val dangerRed: Color
    @Composable get() = if (isSystemInDarkTheme()) DangerRedDark else DangerRed

/**
 * Slots not named here keep Material 3's baseline light values.
 */
private val LightColors = lightColorScheme(
    primary = Indigo600, onPrimary = White, primaryContainer = Indigo100, onPrimaryContainer = Indigo900,
    secondary = Teal600, onSecondary = White, secondaryContainer = Teal100, onSecondaryContainer = Teal900,
    tertiary = Violet600, onTertiary = White, tertiaryContainer = Violet100,
    error = DangerRed,
    background = Snow, onBackground = Ink900, surface = White, onSurface = Ink900,
    surfaceVariant = Slate100, onSurfaceVariant = Slate600, outline = Slate400, outlineVariant = Slate200,
)

/**
 * In dark mode, primary and secondary use the lighter 400 shades with deep 900 text on them, and
 * error uses the lighter red. onTertiary is left at its baseline value.
 */
private val DarkColors = darkColorScheme(
    primary = Indigo400, onPrimary = Indigo900, primaryContainer = Indigo700, onPrimaryContainer = Indigo100,
    secondary = Teal400, onSecondary = Teal900, secondaryContainer = Teal700, onSecondaryContainer = Teal100,
    tertiary = Violet400, tertiaryContainer = Violet500,
    error = DangerRedDark,
    background = NearBlack, onBackground = Slate100, surface = Ink900, onSurface = Slate100,
    surfaceVariant = Ink700, onSurfaceVariant = Slate400, outline = Slate500, outlineVariant = Ink600,
)

/** Tema aplikasi (padanan Compose dari style Theme.HotspotkuMobile). */
@Composable
fun HotspotkuTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // darkTheme defaults to the system setting. Passing it explicitly changes only which scheme
    // MaterialTheme receives.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
