package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * A project with its settings and appearance fields.
 */
@Serializable
data class AdminProject(
    override val id: Long,
    override val slug: String,
    override val name: String,
    val domain: String? = null,
    val active: Boolean = true,
    val wesmailerNamecode: String? = null,
    val wesmailerConfigured: Boolean = false,
    val connectorVersion: String? = null,
    val features: List<String> = emptyList(),
    val connectorCheckedAt: String? = null,
    val tone: String? = null,
    val signatureHtml: String? = null,
    val signatureTemplate: String? = null,
    override val icon: String? = null,
    override val color: String? = null,
    override val iconSource: String? = null,
    override val iconImageHash: String? = null,
    val iconFetchedAt: String? = null,
    val iconUrl: String? = null,
) : ProjectAppearance
