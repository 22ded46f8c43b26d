package br.com.pritetec.inbox.api

/** Aparencia de uma conta. */
interface AccountAppearance : LookFields {
    val id: Long
    val email: String
    /** Nome exibido, se houver. */
    val displayName: String?

    /** Projeto vinculado, se houver. */
    val projectId: Long?
}
