package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod

/**
 * Busca os detalhes do contato de uma conversa. `refresh` acrescenta `?refresh=1` à requisição,
 * pedindo ao servidor um novo carregamento.
 */
suspend fun ApiClient.contactDetails(threadId: Long, refresh: Boolean = false): ContactDetails =
    adminCall(
        HttpMethod.Get,
        "/threads/$threadId/contact" + if (refresh) "?refresh=1" else "",
        null,
        serializer = ContactDetails.serializer(),
    )
