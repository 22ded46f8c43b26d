/*
 * Defines fixed Material 3 light and dark color schemes, plus a pair of ExtraColors that holds
 * only an attention color. Roles not passed here keep the lightColorScheme and darkColorScheme
 * defaults. When these schemes reach the ColorScheme extensions in Brand.kt, isLight compares
 * surface luminance against 0.5. The white light surface scores 1.0, so selectedRow uses primary.
 * The dark surface #181B20 scores far below 0.5, so it gets primaryContainer. paneBackground takes
 * surfaceContainerLow at 0.72 alpha in both themes.
 */
package br.com.pritetec.inbox.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Paleta clara. */
val LightColors = lightColorScheme(
    primary = Color(0xFF1D5FB4),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFB8D0F2),
    onPrimaryContainer = Color(0xFF0B2E5C),
    secondary = Color(0xFF4D5F7A),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD0DBEB),
    onSecondaryContainer = Color(0xFF1C2838),
    tertiary = Color(0xFF7A4F00),
    tertiaryContainer = Color(0xFFFFE6B8),
    onTertiaryContainer = Color(0xFF2B1B00),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF16191D),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF16191D),
    onSurfaceVariant = Color(0xFF3B4450),
    surfaceContainer = Color(0xFFEEF1F5),
    surfaceContainerHigh = Color(0xFFE6EAF0),
    surfaceContainerHighest = Color(0xFFDDE2E9),
    surfaceContainerLow = Color(0xFFF5F7FA),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    outline = Color(0xFF6B7480),
    outlineVariant = Color(0xFFD3D9E1),
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
)

/** Paleta escura. */
val DarkColors = darkColorScheme(
    primary = Color(0xFF9DC2FF),
    onPrimary = Color(0xFF07305F),
    primaryContainer = Color(0xFF234C82),
    onPrimaryContainer = Color(0xFFDCE8FB),
    secondary = Color(0xFFB8C6DA),
    onSecondary = Color(0xFF223042),
    secondaryContainer = Color(0xFF34414F),
    onSecondaryContainer = Color(0xFFDCE4EE),
    tertiary = Color(0xFFF2C06E),
    tertiaryContainer = Color(0xFF5A3F00),
    onTertiaryContainer = Color(0xFFFFE6B8),
    background = Color(0xFF14171B),
    onBackground = Color(0xFFE8EBEF),
    surface = Color(0xFF181B20),
    onSurface = Color(0xFFE8EBEF),
    onSurfaceVariant = Color(0xFFC6CDD6),
    surfaceContainer = Color(0xFF242930),
    surfaceContainerHigh = Color(0xFF2C3139),
    surfaceContainerHighest = Color(0xFF353B44),
    surfaceContainerLow = Color(0xFF1E2228),
    surfaceContainerLowest = Color(0xFF111418),
    outline = Color(0xFF8F98A3),
    outlineVariant = Color(0xFF3E4650),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF8C1D18),
    onErrorContainer = Color(0xFFFFDAD6),
)

/**
 * Light counterpart of DarkExtra. ExtraColors gives attention no default, so every instance must
 * pass it, and any field added later must be set in both.
 */
val LightExtra = ExtraColors(
    attention = Color(0xFFB86A00),
)

/**
 * Dark counterpart with a lighter yellow than LightExtra's, just as DarkColors uses lighter
 * primary and tertiary values than LightColors.
 */
val DarkExtra = ExtraColors(
    attention = Color(0xFFFFC24D), // amarelo mais claro
)
