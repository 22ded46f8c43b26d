/*
 * Builds a draft MailRule from a thread summary and an optional message, preferring the message's
 * sender, subject and verification flag and falling back to the thread's. Conditions are added
 * only for values actually present, and the rule belongs to the project when the thread has one,
 * otherwise to its account.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.RuleCondition
import br.com.pritetec.inbox.api.ThreadSummary
import kotlinx.serialization.json.JsonPrimitive

/**
 * Monta um rascunho de regra a partir de uma conversa e, se houver, de uma das suas
 * mensagens: remetente, assunto sem prefixos de resposta e verificação do projeto.
 */
internal object RuleDrafts {
    /**
     * Removes any run of stacked reply or forward prefixes, case-insensitively, so "RE: Fwd:
     * Orçamento" becomes "Orçamento".
     */
    private val REPLY_PREFIX =
        Regex("""^((re|res|fw|fwd|enc|encaminhada)\s*:\s*)+""", RegexOption.IGNORE_CASE)

    fun fromMessage(t: ThreadSummary, m: Message?): MailRule {
        val from: Address? = m?.from ?: t.participants.firstOrNull()
        val subject = (m?.subject ?: t.subject).replace(REPLY_PREFIX, "").trim()
        val verified = m?.wesVerified ?: t.wesVerified
        val conditions = buildList {
            if (from != null) add(RuleCondition("from", "equals", JsonPrimitive(from.address)))
            if (subject.isNotEmpty()) add(RuleCondition("subject", "contains", JsonPrimitive(subject)))
            // The project-verified condition needs both the verification flag and a project id,
            // since an account-scoped rule has no project to verify.
            if (verified && t.projectId != null) add(RuleCondition("project_verified", "is", JsonPrimitive(true)))
        }
        // In project scope accountId is left null, so the rule has only one owner.
        return MailRule(
            scope = if (t.projectId != null) "project" else "account",
            accountId = if (t.projectId != null) null else t.accountId,
            projectId = t.projectId,
            name = if (from != null) "Mensagens de ${from.shortName()}" else "Novo filtro",
            conditions = conditions,
            enabled = true,
        )
    }
}
