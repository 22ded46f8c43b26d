package br.com.pritetec.inbox.platform

/** Criptografia de uma conexão de e-mail; [label] é o nome legível do modo. */
enum class MailSecurity(val label: String) {
    /** TLS implícito. */
    Tls("TLS"),

    /** STARTTLS obrigatório. */
    StartTls("STARTTLS"),

    /** STARTTLS oportunista. */
    StartTlsIfAvailable("STARTTLS se disponível"),

    /** Sem criptografia. */
    None("sem criptografia"),
    /**
     * The semicolon ends the entry list, so members can follow it.
     */
    ;
}
