package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Wraps memberships under a "projects" key; internal to this module.
 */
@Serializable
internal data class MembershipList(val projects: List<Membership>)
