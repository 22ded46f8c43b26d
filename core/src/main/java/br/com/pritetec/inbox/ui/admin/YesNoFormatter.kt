package br.com.pritetec.inbox.ui.admin

/** Mostra um booleano como Sim/Não. */
private object YesNoFormatter : (Boolean) -> String {
    /**
     * A single shared instance, since the formatter holds no state.
     */
    override fun invoke(value: Boolean) = yesNo(value)
}
