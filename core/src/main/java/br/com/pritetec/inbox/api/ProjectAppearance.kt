package br.com.pritetec.inbox.api

/**
 * "Look and feel" of a project: its identity plus the shared
 * [LookFields].
 */
interface ProjectAppearance : LookFields {
    val id: Long
    val slug: String
    val name: String
}
