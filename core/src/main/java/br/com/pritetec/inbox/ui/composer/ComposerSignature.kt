package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.app.AppController
import br.com.pritetec.inbox.editor.AccountSignature
import br.com.pritetec.inbox.editor.ComposeDocument
import br.com.pritetec.inbox.html.RenderedSignature

/**
 * Assinatura da conta usada ao abrir o compositor.
 *
 * O roteamento e o formato são de [AccountSignature]. `null` cobre tanto
 * "sem assinatura cadastrada" quanto "a conta manda omitir".
 */
class ComposerSignature(
    private val app: AppController,
    private val mode: ComposeMode,
    /** Lida a cada chamada. */
    private val account: () -> Account?,
) {
    /** Assinatura desta conta, renderizada — independente do toggle. */
    fun current(): RenderedSignature? =
        AccountSignature.forAccount(account(), app.inbox.projects.value, app.session.user)

    /**
     * A assinatura atual, somente se a conta a insere neste modo.
     */
    fun automatic(): RenderedSignature? =
        current()?.takeIf { AccountSignature.insertsOn(account(), mode.slot) }

    /**
     * O documento inicial de um compositor a partir do zero, pela escolha de
     * assinatura: [SignatureChoice.Automatic] decide pela conta,
     * [SignatureChoice.Always] usa a assinatura atual e [SignatureChoice.None]
     * fica só com corpo + citação.
     */
    fun initialDocument(start: ComposerStart.Fresh): String {
        val sig = when (start.signature) {
            // Null when the account doesn't insert in this mode's slot, even if a signature
            // exists.
            SignatureChoice.Automatic -> automatic()
            SignatureChoice.Always -> current()
            SignatureChoice.None -> null
        }
        return ComposeDocument.initial(start.userHtml, sig, start.quote)
    }

    /**
     * A assinatura desta conta já está no texto?
     *
     * Compara a primeira e a última linha não vazias da assinatura, com os
     * espaços normalizados.
     */
    fun presentIn(text: String): Boolean {
        val lines = current()?.text?.lines()?.map { normalize(it) }?.filter { it.isNotEmpty() } ?: emptyList()
        // Without this guard, a missing or blank signature would count as present, because any
        // text contains an empty string.
        if (lines.isEmpty()) return false
        // The text is normalized the same way, so line breaks and extra spaces in it don't break
        // the match.
        val body = normalize(text)
        // Only the first and last lines are checked, and a one-line signature is checked twice.
        // For example, "Att.\n  Suporte" needs both "Att." and "Suporte" in the text.
        return body.contains(lines.first()) && body.contains(lines.last())
    }

    // Colapsa qualquer sequência de espaços em um só e apara as pontas.
    private fun normalize(s: String): String = s.replace(Regex("\\s+"), " ").trim()
}
