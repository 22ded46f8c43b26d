/*
 * Sort fields, each paired with the lowercase wire string it maps to.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
enum class SortField(val wire: String) {
    Date("date"),
    Sender("sender"),
    Subject("subject"),
    Size("size"),
    Unread("unread"),
    Attachments("attachments"),
    Status("status"),
}
