/*
 * Selects which label dialog is shown: the management list, or the edit form, which can carry
 * account, project, thread or message context.
 */
package br.com.pritetec.inbox.ui.labels

import br.com.pritetec.inbox.api.MailLabel

/** Diálogos de etiquetas. */
sealed interface LabelDialog {
    data object Manage : LabelDialog
    data class Edit(
        val label: MailLabel? = null, // null = criar; senão editar
        val accountId: Long? = null,
        val projectId: Long? = null,
        val threadIds: List<Long> = emptyList(),
        val messageId: Long? = null,
    ) : LabelDialog
}
