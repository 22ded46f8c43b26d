package br.com.pritetec.inbox.ui.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/** Estilos de texto próprios da aba de administração. */
internal object AdminType {
    /** Rótulo miúdo das tags compactas (como "ao vivo"). */
    val label: TextStyle
        @Composable get() = MaterialTheme.typography.labelSmall
}
