package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Payload de criação de projeto. `connectorSecret` e `connectorPath`
 * são opcionais e ficam NULL quando omitidos.
 */
@Serializable
data class ProjectCreateRequest(
    val slug: String,
    val name: String,
    val domain: String,
    val connectorSecret: String? = null,
    val connectorPath: String? = null,
)
