package br.com.pritetec.inbox.ui.admin

/** Executa o bloco de sincronização. */
private suspend fun runSync(block: suspend () -> Unit) {
    // The block runs in the caller's coroutine, with no added error handling.
    block()
}
