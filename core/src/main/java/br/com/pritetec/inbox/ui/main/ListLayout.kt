package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.data.PrefsRepository

/**
 * Layout da tela principal em desktop.
 *
 * Persistido em [PrefsRepository] com a chave "list_layout";
 * [ListLayout.of] reconstrói do valor salvo.
 */
enum class ListLayout(val key: String, val label: String) {
    /** Padrão. */
    Columns("columns", "Lista em coluna (4 colunas)"),

    /** Lista em cima, leitura embaixo. */
    Stacked("stacked", "Lista em cima da leitura"),

    /** Alterna entre lista e leitura. */
    Single("single", "Alternar lista e leitura");

    companion object {
        /**
         * A missing key reads as Columns.key, and an unknown saved key also falls back to Columns
         * instead of failing.
         */
        fun of(prefs: PrefsRepository): ListLayout {
            val saved = prefs.string("list_layout", Columns.key)
            return entries.firstOrNull { it.key == saved } ?: Columns
        }
    }
}
