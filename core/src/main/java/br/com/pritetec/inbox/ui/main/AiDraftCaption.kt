package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.data.AiResultStore
import br.com.pritetec.inbox.ui.components.AiFormat

/** Legenda de um rascunho de IA: modelo, quando foi gerado e por quanto tempo fica guardado. */
object AiDraftCaption {
    fun of(e: AiResultStore.Entry, now: Long): String {
        // Entries with plus are labeled "Caprichada", others "Normal"; the seven-day retention
        // text is fixed.
        val model = if (e.plus) "Caprichada" else "Normal"
        return "$model · gerada ${AiFormat.ago(e.at, now)} · guardada 7 dias neste aparelho"
    }
}
