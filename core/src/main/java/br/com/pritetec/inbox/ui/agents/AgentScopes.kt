package br.com.pritetec.inbox.ui.agents

import br.com.pritetec.inbox.api.AgentConnection

// Rótulos das permissões do agente, na ordem do catálogo.
object AgentScopes {
    /**
     * linkedMapOf keeps insertion order, and ordered() relies on it: ["x", "inbox.send",
     * "inbox.read"] becomes ["inbox.read", "inbox.send", "x"].
     */
    private val labels = linkedMapOf(
        "inbox.read" to "Ler e-mails, contatos e base de conhecimento",
        "inbox.codes" to "Ler códigos de verificação",
        "inbox.organize" to "Organizar (lida, etiquetas, mover, Spam, categoria)",
        "inbox.trash" to "Mandar para a Lixeira",
        "inbox.rules" to "Filtros, etiquetas e respostas prontas",
        "inbox.draft" to "Escrever rascunhos",
        "inbox.send" to "Enviar e-mails",
        "inbox.screen" to "Comandar o app aberto",
    )

    /**
     * A scope outside the catalog shows its raw key.
     */
    fun label(scope: String): String = labels[scope] ?: scope

    // Ordem do catálogo, depois o que vier fora dele (não esconde nada).
    fun ordered(scopes: List<String>): List<String> =
        labels.keys.filter { it in scopes } + scopes.filter { it !in labels }

    // Texto que explica o modo de envio do agente.
    fun sendModeText(a: AgentConnection): String =
        if (a.sendMode == "direct") {
            "Envio direto: o e-mail sai na hora."
        } else {
            "Envio com espera: fica ${a.sendDelayMin} min na Saída antes de sair, e dá para cancelar."
        }
}
