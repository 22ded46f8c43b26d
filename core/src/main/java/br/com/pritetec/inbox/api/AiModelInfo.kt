package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * Um modelo de IA, na forma serializada.
 *
 *  - [choice]: id do modelo.
 *  - [provider]: provedor do modelo.
 *  - [label]: nome exibido.
 *  - [tier]: faixa do modelo.
 *  - [efforts]: esforços selecionáveis; VAZIO por padrão.
 *  - [effortDefault]: esforço inicial; ausente = null.
 *  - [pricing]: de onde vem o preço; padrão "catalog".
 *  - [priceNote]: aviso de preço opcional.
 *  - [group]: bloco de agrupamento opcional.
 */
@Serializable
data class AiModelInfo(
    val choice: String,
    val provider: String,
    val label: String,
    val tier: String,
    val efforts: List<String> = emptyList(),
    val effortDefault: String? = null,
    val pricing: String = "catalog",
    val priceNote: String? = null,
    val group: String? = null,
)
