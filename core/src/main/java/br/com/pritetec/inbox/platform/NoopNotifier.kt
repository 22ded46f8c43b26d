/*
 * Implements Notifier as a singleton whose notify ignores title, body and threadId and does
 * nothing.
 */
package br.com.pritetec.inbox.platform

object NoopNotifier : Notifier {
    override fun notify(title: String, body: String, threadId: Long?) = Unit
}
