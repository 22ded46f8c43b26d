package br.com.pritetec.inbox.data

/** Ordenação da coluna ESQUERDA (clientes/projetos), feita no próprio app.
 *
 *  As opções de ID ordenam pela ordem de cadastro no Inbox. Chave desconhecida
 *  ou ausente cai em [Panel]. */
enum class ListSort(val key: String, val label: String) {
    Panel("panel", "Ordem do painel principal"),
    NameAsc("name_asc", "Nome (A → Z)"),
    NameDesc("name_desc", "Nome (Z → A)"),
    IdAsc("id_asc", "Cadastro no Inbox (mais antigos primeiro)"),
    IdDesc("id_desc", "Cadastro no Inbox (mais novos primeiro)");

    companion object {
        /**
         * Null or unmatched keys fall back to Panel instead of throwing; lookup is by key, so keys
         * must stay unique.
         */
        fun of(key: String?): ListSort = entries.firstOrNull { it.key == key } ?: Panel
    }
}
