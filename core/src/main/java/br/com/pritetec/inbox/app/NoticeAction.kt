package br.com.pritetec.inbox.app

/**
 * A ação de um aviso: o rótulo mostrado e o que `run` executa.
 */
class NoticeAction(val label: String, val run: () -> Unit)
