package br.com.pritetec.inbox.ui.components

import androidx.compose.ui.window.DialogProperties

/**
 * As propriedades da janela de um diálogo, em um só lugar. Sem animação de transição.
 *
 * O padrão fixa a largura.
 */
fun appDialogProperties(usePlatformDefaultWidth: Boolean = true): DialogProperties = DialogProperties(
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    animateTransition = false,
)
