package br.com.pritetec.inbox.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import br.com.pritetec.inbox.data.FontArea

/** A área de fonte em que o conteúdo está; fora de qualquer [FontAreaScope], a de cabeçalhos e barras. */
val LocalFontArea = staticCompositionLocalOf { FontArea.Chrome }

/** Escala escolhida para [area] como fator (110% → 1,1). */
@Composable
fun fontFactor(area: FontArea): Float = LocalDeviceSettings.current.fontScale(area) / 100f

/**
 * Põe [content] na área de fonte [area]: a tipografia passa a usar a escala dessa área e
 * [LocalFontArea] diz a área a quem precisa dela (ex.: as WebViews, para o Ctrl+roda).
 */
@Composable
fun FontAreaScope(area: FontArea, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalFontArea provides area) {
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme,
            shapes = MaterialTheme.shapes,
            typography = scaledTypography(fontFactor(area)),
            content = content,
        )
    }
}
