package br.com.pritetec.inbox.api

/**
 * The owners an avatar can belong to.
 */
sealed interface AvatarOwner {
    val id: Long

    /** The owner's kind; [resource] is its plural `<kind>s`. */
    val kind: String
    /**
     * Project gives resource "projects" and Account gives "accounts".
     */
    val resource: String get() = "${kind}s"

    data class Project(override val id: Long) : AvatarOwner {
        override val kind = "project"
    }

    data class Account(override val id: Long) : AvatarOwner {
        override val kind = "account"
    }
}
