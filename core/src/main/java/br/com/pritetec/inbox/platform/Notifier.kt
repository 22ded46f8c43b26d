package br.com.pritetec.inbox.platform

/** Notificação nativa do host. */
interface Notifier {
    /**
     * Callers may omit threadId, which then defaults to null.
     */
    fun notify(title: String, body: String, threadId: Long? = null)
}
