package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Composable lambda of the new account form, created once and shared between compositions.
 */
internal object ComposableSingletonsNewAccountForm {
    /**
     * The RowScope receiver lets this fill a row content slot. The badge makes clear that testing
     * does not create the account.
     */
    @JvmField
    val testLoginBadge: @Composable RowScope.() -> Unit = {
        ImmediateBadge("“Testar login” confere a senha na hora; a conta só é criada no “Cadastrar conta” do alto")
    }
}
