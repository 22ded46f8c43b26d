package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.editor.Addresses
import br.com.pritetec.inbox.editor.TemplateVariables

/**
 * A pré-checagem pura do envio: com a conta, os destinatários, o corpo e o "mandar assim"
 * confirmado, o que o toque em Enviar deve fazer ([of]).
 */
sealed interface SendCheck {
    /** Pronto pra enviar — Para/Cc/Bcc convertidos pra [Address]. */
    data class Ready(
        val accountId: Long,
        val to: List<Address>,
        val cc: List<Address>,
        val bcc: List<Address>,
    ) : SendCheck

    /**
     * Não vai enviar. [askedUnresolved] marca o erro de variável por resolver, que pode ser
     * confirmado pra mandar assim.
     */
    data class Error(val message: String, val askedUnresolved: Boolean = false) : SendCheck

    companion object {
        fun of(s: ComposerState, bodyText: String, unresolvedConfirmed: Boolean): SendCheck {
            // The account is checked first, so its error hides any address errors.
            val accountId = s.accountId ?: return Error("Escolha a conta de envio.")
            val (to, badTo) = Addresses.parse(s.to)
            val (cc, badCc) = Addresses.parse(s.cc)
            val (bcc, badBcc) = Addresses.parse(s.bcc)
            // Bad addresses from all three fields are reported together, before the empty-To
            // check.
            val invalid = badTo + badCc + badBcc
            if (invalid.isNotEmpty()) return Error("Endereço inválido: ${invalid.joinToString(", ")}")
            // Only To must be non-empty. Cc or Bcc alone is not enough.
            if (to.isEmpty()) return Error("Informe pelo menos um destinatário.")
            val text = bodyText.trimEnd()
            val unresolved = TemplateVariables.unresolved(text)
            // A confirmed second Send skips this check entirely.
            if (unresolved.isNotEmpty() && !unresolvedConfirmed) {
                // The ranges refer to the trimmed text, so the names are cut from that same
                // string.
                val names = unresolved.joinToString(", ") { text.substring(it) }
                return Error(
                    "Variáveis sem valor: $names. Revise ou clique Enviar de novo para mandar assim.",
                    askedUnresolved = true,
                )
            }
            return Ready(accountId, to, cc, bcc)
        }
    }
}
