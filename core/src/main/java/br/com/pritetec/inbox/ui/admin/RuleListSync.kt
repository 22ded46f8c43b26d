package br.com.pritetec.inbox.ui.admin

/** Runs [block] through [rulesCall]; on failure reloads the list and rethrows. */
internal suspend fun ruleListSync(
    reload: () -> Unit,
    block: suspend () -> Unit,
) {
    try {
        rulesCall { block() }
    } catch (e: Exception) {
        // Reload before rethrowing, so the caller still receives the original failure.
        reload()
        throw e
    }
}
