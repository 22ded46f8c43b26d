package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.platform.ThunderbirdAccount

/**
 * Uma linha por conta descoberta no Thunderbird. [selected] decide se entra neste lote; [projectId]
 * é o projeto que a receberá; [password] é a senha usada pra autenticar. [status] acompanha o que
 * aconteceu com esta conta durante o lote, pra tela mostrar.
 */
data class ImportRow(
    val account: ThunderbirdAccount,
    val selected: Boolean,
    val projectId: Long?,
    val password: String = "",
    val status: ImportStatus = ImportStatus.Pending,
) {
    /** Só dá pra cadastrar conta suportada, com servidor de saída, e que ainda não foi cadastrada
     *  nem marcada como não suportada. */
    val importable: Boolean
        get() = account.supported && account.smtp != null &&
            status !is ImportStatus.AlreadyRegistered && status !is ImportStatus.Created &&
            status !is ImportStatus.Unsupported
}
