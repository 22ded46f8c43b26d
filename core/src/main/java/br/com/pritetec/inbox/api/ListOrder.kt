package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

@Serializable
data class ListOrder(
    val sortBy: SortField = SortField.Date,
    val descending: Boolean = true,
    val group: ListGroup = ListGroup.None,
) {
    val wire: String get() = if (descending) "desc" else "asc"
    /**
     * The group suffix is left off for None, which parse reads back as None.
     */
    val key: String get() = "${sortBy.wire}:${wire}" + if (group == ListGroup.None) "" else ":${group.wire}"

    companion object {
        val newest = ListOrder()
        val Oldest = ListOrder(descending = false)

        fun parse(key: String?): ListOrder {
            val parts = key?.split(':').orEmpty()
            // Null, empty or single-part keys, like unknown fields below, fall back to newest
            // rather than failing.
            if (parts.size < 2) return newest
            val field = SortField.entries.firstOrNull { it.wire == parts[0] } ?: return newest
            val listGroup = ListGroup.entries.firstOrNull { it.wire == parts.getOrNull(2) } ?: ListGroup.None
            // A sort field whose wire matches a group is read as that group with default sorting
            ListGroup.entries.firstOrNull { it != ListGroup.None && it.wire == field.wire }?.let {
                return ListOrder(group = it)
            }
            // Any direction other than "asc", including a typo, reads as descending.
            return ListOrder(field, parts[1] != "asc", listGroup)
        }
    }
}
