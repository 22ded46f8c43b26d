package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.DisposableEffectResult

import br.com.pritetec.inbox.ui.composer.DocumentEditor

/** Libera o editor ao sair da composição. */
class EditorDisposer(
    private val editor: DocumentEditor,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        editor.dispose()
    }
}
