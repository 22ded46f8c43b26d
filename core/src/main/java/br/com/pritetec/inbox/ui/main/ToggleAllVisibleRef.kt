package br.com.pritetec.inbox.ui.main

/** Referência à ação "marcar/desmarcar todas" da lista visível ([ThreadListModel.toggleAllVisible]). */
internal class ToggleAllVisibleRef(private val model: ThreadListModel) : () -> Unit {

    /**
     * Reads the model only at call time and holds no state of its own.
     */
    override fun invoke(): Unit = model.toggleAllVisible()
}
