package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/**
 * IDs de rótulos a adicionar e a remover. Ambos vazios por padrão; listas vazias são
 * omitidas na serialização, salvo se o formato codificar os valores padrão.
 */
@Serializable
data class LabelChange(
    val add: List<Long> = emptyList(),
    val remove: List<Long> = emptyList(),
)
