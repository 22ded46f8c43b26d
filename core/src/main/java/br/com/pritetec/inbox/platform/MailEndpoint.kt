package br.com.pritetec.inbox.platform

/** Endereço de um serviço de e-mail: host, porta, camada segura e o modo de criptografia. */
data class MailEndpoint(
    val host: String,
    val port: Int,
    val tls: Boolean,
    val security: MailSecurity,
)
