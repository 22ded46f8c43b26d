package br.com.pritetec.inbox.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambda of the permission editor, created once and shared between compositions.
 */
internal object ComposableSingletonsPermissionEditor {
    /**
     * It has no receiver, so it fits plain () -> Unit slots, unlike RowScope lambdas.
     */
    @JvmField
    val customLabel: @Composable () -> Unit = {
        Text("Personalizado")
    }
}
