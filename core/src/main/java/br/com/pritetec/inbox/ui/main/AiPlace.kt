package br.com.pritetec.inbox.ui.main

/** Context in which the AI flow runs: thread, account, subject and optional project. */
class AiPlace(
    val threadId: Long?,
    val accountId: Long?,
    val subject: String = "",
    /** Project linked to the generated draft, or null when there is none. */
    val projectId: Long? = null,
)
