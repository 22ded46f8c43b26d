package br.com.pritetec.inbox.ui.admin

/**
 * O que aconteceu com **uma** conta durante um lote.
 */
sealed interface ImportStatus {
    /**
     * Label shown beside the row; Unsupported and Skipped display their reason unchanged.
     */
    val text: String

    /** Ainda não foi tocada. O estado de repouso. */
    data object Pending : ImportStatus { override val text = "" }

    /**
     * O Thunderbird tem, mas o lote não conseguiria cadastrar como está. Deixa a linha fora do que é
     * importável.
     */
    data class Unsupported(val reason: String) : ImportStatus { override val text = reason }

    /** Já existe cadastrada. */
    data object AlreadyRegistered : ImportStatus { override val text = "já cadastrada" }

    /** A sonda de login ainda está em andamento. */
    data object Testing : ImportStatus { override val text = "testando…" }

    /** A sonda de login entrou. */
    data object LoginOk : ImportStatus { override val text = "login ok" }

    /** O login foi recusado; o texto mostra o motivo sem o prefixo repetido. */
    data class LoginRefused(val reason: String) : ImportStatus {
        /**
         * The prefix is removed only when the reason starts with exactly that text: "Login IMAP
         * recusado: senha inválida" shows as "login recusado: senha inválida".
         */
        override val text = "login recusado: ${reason.removePrefix("Login IMAP recusado: ")}"
    }

    /**
     * Reaching this status makes ImportRow.importable false, so the row is not registered again.
     */
    data class Created(val accountId: Long) : ImportStatus { override val text = "importada" }

    /** Genérico: o cadastro não deu certo, com o motivo. */
    data class Failed(val reason: String) : ImportStatus { override val text = "não importada: $reason" }

    /** Deixada de fora do lote, com o motivo. */
    data class Skipped(val reason: String) : ImportStatus { override val text = reason }
}
