package br.com.pritetec.inbox.ui.main

/**
 * Maximização do painel: `maximized` diz se está maximizado; `toggle` alterna.
 */
class PanelSize(
    val maximized: Boolean,
    val toggle: () -> Unit,
)
