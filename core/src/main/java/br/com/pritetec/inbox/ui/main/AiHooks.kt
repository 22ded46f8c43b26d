package br.com.pritetec.inbox.ui.main

/** Callbacks for the AI flow. [onTemplate] defaults to a no-op; [onOpenAll] is optional. */
class AiHooks(
    val onUse: (html: String) -> Unit,
    val onCategory: (threadId: Long, accountId: Long) -> Unit,
    val onConfigure: () -> Unit,
    val onTemplate: (text: String, projectId: Long?) -> Unit = { _, _ -> },
    val onOpenAll: (() -> Unit)? = null,
)
