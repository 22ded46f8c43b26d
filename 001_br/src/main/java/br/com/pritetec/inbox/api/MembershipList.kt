package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Wraps memberships under a "projects" key; private, so only this file can use it.
 */
@Serializable
private data class MembershipList(val projects: List<Membership>)
