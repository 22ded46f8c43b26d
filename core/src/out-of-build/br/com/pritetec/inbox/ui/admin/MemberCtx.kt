package br.com.pritetec.inbox.ui.admin

/**
 * Context for editing a member's permissions in a project.
 *
 * [limit] is the set of permissions that may be granted, if any.
 */
private class MemberCtx(
    val projectId: Long,
    val limit: Set<String>?,
    val onDone: () -> Unit,
)
