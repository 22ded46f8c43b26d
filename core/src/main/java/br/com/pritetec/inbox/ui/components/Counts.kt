package br.com.pritetec.inbox.ui.components

/**
 * Como as contagens das caixas são mostradas.
 *
 * A borda é 1000: abaixo aparece o número, acima o sufixo.
 */
object Counts {

    fun badge(n: Int): String = when {
        n < THOUSAND -> n.toString()
        n >= BADGE_CAP -> "99k+"
        else -> short(n)
    }

    /** O texto de dica com a contagem de não lidas. */
    fun unreadTip(n: Int): String = if (n == 1) "1 não lida" else short(n) + " não lidas"

    private const val THOUSAND = 1000
    private const val MILLION = 1000_000

    /** A partir daqui o selo mostra "99k+". */
    private const val BADGE_CAP = 100_000

    fun short(n: Int): String = when {
        n < THOUSAND -> n.toString()
        n < MILLION -> decimal(n, THOUSAND) + "k"
        else -> decimal(n, MILLION) + "M"
    }

    private fun decimal(n: Int, unit: Int): String {
        // Uma decimal abaixo de 10 unidades, e só quando ela não é zero: "1k", "1,2k", nunca "1,0k".
        val tenths = n / (unit / 10)
        return if (tenths < 100 && tenths % 10 != 0) "${tenths / 10},${tenths % 10}" else (n / unit).toString()
    }
}
