package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.editor.SignatureSlot
import br.com.pritetec.inbox.html.SignatureFormat

/**
 * A assinatura da conta: o texto e em que tipos de mensagem ela entra. Vai no
 * mesmo patch do resto da conta.
 */
internal class AccountSignatureForm(private val saved: AccountSettings) {
    /** Começa pela origem editável, não pelo bruto. */
    private val original = SignatureFormat.editableSource(saved.signatureHtml)

    /** Texto em edição. */
    var text by mutableStateOf(original)

    /**
     * One state per slot, seeded from the saved flags; getValue never misses because every enum
     * entry is keyed.
     */
    private val boxes =
        SignatureSlot.entries.associateWith { mutableStateOf(savedValue(it)) }

    operator fun get(slot: SignatureSlot) = boxes.getValue(slot).value

    operator fun set(slot: SignatureSlot, value: Boolean) {
        boxes.getValue(slot).value = value
    }

    /** Volta tudo a como estava no salvo. */
    fun reset() {
        // Restores only the edit buffers; the saved snapshot itself is never modified.
        text = original
        SignatureSlot.entries.forEach { this[it] = savedValue(it) }
    }

    /**
     * Acrescenta ao patch só o que diverge do salvo. O texto vai quando está
     * preenchido e é diferente do que abriu; texto apagado liga a flag de
     * limpeza quando havia assinatura salva.
     */
    fun applyTo(patch: AccountPatch) = patch.copy(
        signatureHtml = text.trimEnd().takeIf { it.isNotBlank() && it != original },
        clearSignature = text.isBlank() && !saved.signatureHtml.isNullOrEmpty(),
        signatureOnNew = changed(SignatureSlot.New),
        signatureOnReply = changed(SignatureSlot.Reply),
        signatureOnForward = changed(SignatureSlot.Forward),
    )

    /**
     * Null means unchanged, so the patch leaves that flag alone. Example: saved Reply=true, box
     * false gives false; box true gives null.
     */
    private fun changed(slot: SignatureSlot): Boolean? =
        this[slot].takeIf { it != savedValue(slot) }

    /**
     * Exhaustive over the enum, so a new slot will not compile until it is mapped here.
     */
    private fun savedValue(slot: SignatureSlot) = when (slot) {
        SignatureSlot.New -> saved.signatureOnNew
        SignatureSlot.Reply -> saved.signatureOnReply
        SignatureSlot.Forward -> saved.signatureOnForward
    }

    companion object {
        /** Rótulo de cada tipo de mensagem que pode levar a assinatura. */
        val LABELS: Map<SignatureSlot, String> = mapOf(
            SignatureSlot.New to "e-mail novo",
            SignatureSlot.Reply to "resposta (responder e responder a todos)",
            SignatureSlot.Forward to "encaminhar",
        )
    }
}
