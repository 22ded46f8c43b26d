package br.com.pritetec.inbox.data

/**
 * Conta cujo login foi recusado: a UI avisa para corrigir a senha.
 */
data class BlockedAccount(val accountId: Long, val email: String, val message: String? = null) {
    /**
     * Built from the email alone; message is not included.
     */
    val notice: String get() = "Login recusado em $email: corrija a senha"
}
