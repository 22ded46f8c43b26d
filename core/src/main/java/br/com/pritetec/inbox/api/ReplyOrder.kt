package br.com.pritetec.inbox.api

/**
 * Reorders a message list so each message comes after the messages it replies to, without changing
 * [Message.date]. Two signals are used, both limited to the given list:
 *
 *  - **References**: the chain of message-ids a message belongs to,
 *  - **In-Reply-To**: the direct parent.
 *
 * Messages are first sorted by date; ties and independent messages keep that order.
 */
internal object ReplyOrder {

    fun of(messages: List<Message>): List<Message> {
        // Equal dates keep their input order.
        val dated = messages.withIndex().sortedWith(compareBy({ it.value.date }, { it.index })).map { it.value }
        // Replies to ids outside this set are ignored.
        val ids = dated.mapNotNull { it.messageId }.toHashSet()
        // node = message, deps = the message-ids it replies to that are present in the list.
        val nodes = dated.map { m ->
            m to (((m.references + listOfNotNull(m.inReplyTo)).toSet() - setOfNotNull(m.messageId)).filter { it in ids })
        }.toMutableList()
        if (nodes.all { (_, deps) -> deps.isEmpty() }) return dated // no threading info: keep date order

        val unemitted = HashMap<String, Int>()
        // Counts copies per id, so messages sharing a message-id all have to be emitted before
        // their replies become ready.
        dated.forEach { m -> m.messageId?.let { unemitted[it] = (unemitted[it] ?: 0) + 1 } }
        val out = ArrayList<Message>(dated.size)
        while (nodes.isNotEmpty()) {
            // First message (by date) whose replied-to ids are all already emitted; otherwise (a
            // reference cycle) emit the earliest remaining one so the loop keeps progressing.
            val pick = nodes.indexOfFirst { (_, deps) -> deps.all { (unemitted[it] ?: 0) == 0 } }
            // Exactly one node is removed per pass, so the loop ends after messages.size passes.
            val (m, _) = nodes.removeAt(if (pick >= 0) pick else 0)
            out.add(m)
            m.messageId?.let { unemitted[it] = (unemitted[it] ?: 1) - 1 }
        }
        return out
    }
}
