package br.com.pritetec.inbox.ui.admin

/** Uma recarga adiada: `who` identifica o alvo e `apply` executa a recarga. */
class DeferredReload(val who: String, val apply: () -> Unit)
