package br.com.pritetec.inbox.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import br.com.pritetec.inbox.data.DeviceSettings
import br.com.pritetec.inbox.data.ThemeMode
import br.com.pritetec.inbox.ui.components.ProvidePlatformPopovers

/** Tema efetivo: `true` quando o app está no escuro (escolhido ou seguindo o sistema). */
val LocalDarkTheme = staticCompositionLocalOf { false }

/** Preferências do aparelho em vigor (tema, escalas de fonte, escurecer e-mails…). */
val LocalDeviceSettings = staticCompositionLocalOf { DeviceSettings() }

/** Cores além do Material 3 (ex.: a de atenção), no par claro/escuro do tema. */
val LocalExtraColors = staticCompositionLocalOf { LightExtra }

/**
 * Tema do app: paleta clara ou escura conforme [settings] (no modo Sistema, segue o SO),
 * tipografia na escala da área [br.com.pritetec.inbox.data.FontArea.Chrome] e os menus de contexto
 * no estilo dos popovers. Publica [LocalDarkTheme], [LocalDeviceSettings] e [LocalExtraColors].
 */
@Composable
fun InboxTheme(settings: DeviceSettings, content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    val dark = when (settings.theme) {
        ThemeMode.Dark -> true
        ThemeMode.Light -> false
        ThemeMode.System -> systemDark
    }
    CompositionLocalProvider(
        LocalDarkTheme provides dark,
        LocalDeviceSettings provides settings,
        LocalExtraColors provides if (dark) DarkExtra else LightExtra,
    ) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = scaledTypography(fontFactor(LocalFontArea.current)),
        ) {
            ProvidePlatformPopovers(content)
        }
    }
}

/** Tipografia padrão do Material 3. Cada área de fonte parte dela, nunca de outra já escalada. */
private val BaseTypography = Typography()

/** [BaseTypography] com fonte e entrelinha multiplicadas por [factor] (1 = 100%). */
@Composable
internal fun scaledTypography(factor: Float): Typography = remember(factor) {
    if (factor == 1f) BaseTypography
    else with(BaseTypography) {
        Typography(
            displayLarge = displayLarge.scaled(factor),
            displayMedium = displayMedium.scaled(factor),
            displaySmall = displaySmall.scaled(factor),
            headlineLarge = headlineLarge.scaled(factor),
            headlineMedium = headlineMedium.scaled(factor),
            headlineSmall = headlineSmall.scaled(factor),
            titleLarge = titleLarge.scaled(factor),
            titleMedium = titleMedium.scaled(factor),
            titleSmall = titleSmall.scaled(factor),
            bodyLarge = bodyLarge.scaled(factor),
            bodyMedium = bodyMedium.scaled(factor),
            bodySmall = bodySmall.scaled(factor),
            labelLarge = labelLarge.scaled(factor),
            labelMedium = labelMedium.scaled(factor),
            labelSmall = labelSmall.scaled(factor),
        )
    }
}

private fun TextStyle.scaled(factor: Float): TextStyle =
    copy(fontSize = fontSize * factor, lineHeight = lineHeight * factor)
