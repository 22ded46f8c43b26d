package br.com.pritetec.inbox.api

/**
 * A read-only view over an entity's look columns.
 */
interface LookFields {
    /**
     * All four look columns are nullable, and only vals are declared, so nothing can be written
     * through this view.
     */
    val icon: String?
    val color: String?
    val iconSource: String?
    val iconImageHash: String?
}
