/*
 * Compares audit users by reply count alone, so users with equal counts compare equal.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.AuditUser
import kotlin.comparisons.compareValues

/** Most replies first. */
class TopRepliersComparator : Comparator<AuditUser> {
    /**
     * Passing b before a reverses compareValues, so a user with 5 replies sorts ahead of one with
     * 3.
     */
    override fun compare(a: AuditUser, b: AuditUser): Int = compareValues(b.replies, a.replies)
}
