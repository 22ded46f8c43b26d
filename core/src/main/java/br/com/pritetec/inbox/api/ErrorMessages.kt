package br.com.pritetec.inbox.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

// Tradução de erros HTTP / do servidor em códigos e mensagens para o login (forForm)
// e para a leitura/sync (forReading).
object ErrorMessages {

    /**
     * Traduz uma resposta de erro — `{"error":{"code","message"},...}` — em [ApiException]
     * carregando o código do servidor, o status HTTP e, quando presente (ou, em 409,
     * o primeiro número da mensagem), o `received` em bytes.
     */
    suspend fun fromResponse(resp: HttpResponse): ApiException {
        // A failed body read yields an empty string, so decoding fails and the status-based values
        // apply.
        val text = runCatching { resp.bodyAsText() }.getOrDefault("")
        val env = runCatching { apiJson.decodeFromString(ApiErrorEnvelope.serializer(), text) }.getOrNull()
        val code = env?.error?.code ?: codeFor(resp.status.value)
        // A blank or absent server message becomes, for example, "HTTP 503".
        val message = env?.error?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${resp.status.value}"
        // Only on 409 without receivedBytes is the first digit run taken: "got 2048 bytes" gives
        // 2048, and too many digits for a Long give null.
        val received = env?.receivedBytes
            ?: if (resp.status == HttpStatusCode.Conflict) Regex("\\d+").find(message)?.value?.toLongOrNull()
            else null
        // Campos EXTRAS de quem não é o envelope canônico (`reason`/`skipped`).
        val extra = runCatching { apiJson.decodeFromString(ErrorExtra.serializer(), text) }.getOrNull()
        // The extras decode on their own, so reason and skipped can survive even when the envelope
        // does not parse.
        return ApiException(resp.status.value, code, message, received, env?.accountId, extra?.reason, extra?.skipped)
    }

    /** Código do servidor para um status HTTP sem envelope legível. */
    fun codeFor(status: Int): String = when (status) {
        // Unlisted statuses, including 400 and 5xx, map to "internal".
        401 -> "unauthorized"
        403 -> "forbidden"
        404 -> "not_found"
        409 -> "conflict"
        422 -> "invalid"
        429 -> "rate_limited"
        else -> "internal"
    }

    /**
     * Mensagem em português para o **login**. Para [ApiException] usa a mensagem do
     * servidor; para outros erros, a mensagem do próprio erro ou, se vazia, uma genérica.
     */
    fun forForm(e: Throwable): String = if (e is ApiException) e.message
        else e.message?.takeIf { it.isNotBlank() } ?: "Falha inesperada."

    /**
     * Mensagem em português para o erro **de leitura/sync**. Qualquer erro que não seja
     * de sessão nem da API é tratado como falha de conexão.
     */
    fun forReading(e: Throwable): String = when (e) {
        is SessionExpiredException -> e.message ?: "Sessão encerrada"
        is ApiException -> when (e.status) {
            // These statuses replace the server text; all others show it as is.
            403 -> "Sem permissão para isso."
            404 -> "Não encontrado no servidor."
            429 -> "Muitas tentativas. Aguarde um pouco."
            else -> e.message
        }
        else -> "Sem conexão com o servidor. Mostrando o que está salvo neste computador."
    }
}
