/*
 * Models what the main screen shows: a named view, one account folder or a search, each deriving
 * its own header title.
 */
package br.com.pritetec.inbox.ui.main

sealed interface Selection {
    val title: String
    data class View(val view: String) : Selection {
        /**
         * Unrecognized view keys fall back to the unified inbox label.
         */
        override val title get() = when (view) {
            "unread" -> "Não lidas"; "assigned" -> "Atribuídos a mim"
            "unanswered" -> "Sem resposta"; else -> "Caixa unificada"
        }
    }
    data class Folder(val accountId: Long, val folderId: Long, val name: String,
                      val folder: String = "", val owner: String = "") : Selection {
        override val title get() = name
    }
    data class Search(val projectId: Long?, val accountId: Long?, val where: String,
                      val address: String? = null) : Selection {
        /**
         * A non-null address takes precedence over the where text.
         */
        override val title get() = if (address != null) "Conversas com $address" else "Busca · $where"
    }
}
