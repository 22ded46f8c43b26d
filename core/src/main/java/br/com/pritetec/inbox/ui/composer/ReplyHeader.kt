/*
 * Builds the target, To, Cc and subject for a reply or forward: of picks the answered message,
 * recipients derives both lists from it and the mode, and the subject gets a Re: or Enc: prefix.
 */
package br.com.pritetec.inbox.ui.composer

import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.Message
import br.com.pritetec.inbox.api.ReplyOrder
import br.com.pritetec.inbox.api.ThreadDetail
import br.com.pritetec.inbox.editor.Addresses

data class ReplyHeader(
    val target: Message?,
    val to: List<Address>,
    val cc: List<Address>,
    val subject: String,
) {
    companion object {
        fun of(
            detail: ThreadDetail,
            mode: ComposeMode,
            ownEmail: String?,
            targetMessageId: Long?,
        ): ReplyHeader {
            val thread = detail.thread
            val ordered = ReplyOrder.of(detail.messages)
            // The requested id wins if found in ordered; otherwise the last inbound message, then
            // the last message, and null for a thread with no messages.
            val target =
                targetMessageId?.let { id -> ordered.firstOrNull { it.id == id } }
                    ?: ordered.lastOrNull { it.direction == "in" }
                    ?: ordered.lastOrNull()
            val own = ownEmail?.lowercase()
            val (to, cc) = recipients(target, mode, own)
            val prefix = if (mode == ComposeMode.Forward) "Enc:" else "Re:"
            return ReplyHeader(
                target = target,
                to = to,
                cc = cc,
                // The thread contact's ticket code is handed on to the reply's subject.
                subject = Addresses.replySubject(target?.subject ?: thread.subject, prefix, thread.contact?.ticketCode),
            )
        }

        private fun recipients(
            target: Message?,
            mode: ComposeMode,
            own: String?,
        ): Pair<List<Address>, List<Address>> {
            if (target == null || mode == ComposeMode.Forward) return emptyList<Address>() to emptyList()
            // Outgoing target: reply to its own To, adding its Cc only for ReplyAll; the own
            // address is not filtered out here.
            if (target.direction == "out") {
                return (target.to to if (mode == ComposeMode.ReplyAll) target.cc else emptyList<Address>())
            }
            // Incoming target: Reply-To if set, else the sender, or no one if from is null.
            val to = target.replyTo.ifEmpty { listOfNotNull(target.from) }
            // ReplyAll Cc drops the own address and anyone already in to, then dedupes ignoring
            // case; e.g. to [a@x], own me@y, To+Cc [A@x, me@y, b@z, B@z] gives [b@z].
            val cc =
                if (mode == ComposeMode.ReplyAll) {
                    (target.to + target.cc)
                        .filter { it.address.lowercase() != own && to.none { r -> r.address.equals(it.address, true) } }
                        .distinctBy { it.address.lowercase() }
                } else {
                    emptyList()
                }
            return to to cc
        }
    }
}
