/*
 * Serializable grouping options, each carrying a lowercase wire string that kotlinx serialization
 * ignores, encoding constant names instead.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
enum class ListGroup(val wire: String) {
    None("none"),
    Unread("unread"),
    Attachments("attachments"),
    Status("status"),
    Account("account");
}
