package br.com.pritetec.inbox.data

/**
 * O que "Aplicar a todas" conseguiu fazer — COM RECIBO: nomeia quem ficou
 * e quem NÃO ficou, e a falha de uma conta não desmente as outras.
 */
class ApplyResult {
    /**
     * Successes are added only through check(); failures also come straight from the caller, with
     * their reason.
     */
    private val doneList = mutableListOf<String>()
    val done: List<String> get() = doneList

    private val failedList = mutableListOf<Pair<String, String>>() // (rótulo, motivo)
    val failed: MutableList<Pair<String, String>> get() = failedList

    /** ok = a leitura de volta confirmou a assinatura no servidor; falso =
     *  falha registrada com o motivo. */
    fun check(who: String, ok: Boolean) {
        if (ok) doneList.add(who) else failedList.add(who to "o servidor não ficou com a assinatura (conferido depois de gravar)")
    }

    /** Frase para o aviso do usuário, com o recibo nominal quando houve falha. */
    fun message(kind: String): String = buildString {
        // The success count is always stated, even when it is zero. Failures are listed by name
        // only when there are some.
        append("Aplicado a ${done.size} $kind.")
        if (failedList.isNotEmpty()) {
            append(" NÃO aplicado a ${failedList.size}: ")
            append(failedList.joinToString("; ") { (who, why) -> "$who ($why)" })
            append(".")
        }
    }
}
