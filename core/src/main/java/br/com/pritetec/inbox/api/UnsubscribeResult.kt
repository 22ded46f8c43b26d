package br.com.pritetec.inbox.api

import kotlinx.serialization.Serializable

/** Resultado da ação de descadastro retornado pelo servidor. */
@Serializable
data class UnsubscribeResult(
    /** Método efetivamente executado. */
    val method: String? = null,
    /** Status do descadastro; "failed" quando ausente. */
    val status: String = "failed",
    /** Status HTTP retornado pela requisição, se houver. */
    val httpStatus: Int? = null,
    /** URL a ser aberta no browser do aparelho, se houver. */
    val openUrl: String? = null,
    /** Mensagem de erro, se houver. */
    val error: String? = null,
    /** Quantidade de mensagens anteriores. */
    val previousCount: Int = 0,
    /** Domínio associado ao resultado. */
    val domain: String? = null,
)
