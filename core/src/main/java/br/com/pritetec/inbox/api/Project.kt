/*
 * Serializable project record holding identity, access role, permission and feature lists, and the
 * appearance fields required by ProjectAppearance.
 */
package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Keys missing from decoded input take these defaults, so role becomes "leitura", features an
 * empty list, and permissions stays null.
 */
@Serializable
data class Project(
    override val id: Long,
    override val slug: String,
    override val name: String,
    val domain: String? = null,
    val role: String = "leitura",
    val permissions: List<String>? = null,
    val features: List<String> = emptyList(),
    val signatureTemplate: String? = null,
    override val icon: String? = null,
    override val color: String? = null,
    override val iconSource: String? = null,
    override val iconImageHash: String? = null,
) : ProjectAppearance
