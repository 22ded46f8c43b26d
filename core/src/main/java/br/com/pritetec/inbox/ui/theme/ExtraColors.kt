package br.com.pritetec.inbox.ui.theme

import androidx.compose.ui.graphics.Color

/** Cores extras além do Material 3: cor de atencao. */
data class ExtraColors(
    val attention: Color,
)
