/*
 * Formats AI panel costs, durations, counts and elapsed times as pt-BR text. The money and seconds
 * formatters go through decimal, which rounds and groups thousands with count.
 */
package br.com.pritetec.inbox.ui.components

import br.com.pritetec.inbox.api.AiUsage
import kotlin.math.roundToLong

/** Custo e distância temporal dos painéis de IA: ponto de milhar e vírgula decimal (pt-BR). */
object AiFormat {
    /**
     * Values below 1 keep four places: 0.01234 becomes "US$ 0,0123".
     */
    fun usd(value: Double): String = "US$ " + decimal(value, if (value < 1.0) 4 else 2)
    fun brl(value: Double): String = "R$ " + decimal(value, if (value < 1.0) 4 else 2)

    /**
     * The BRL cost is used when present, otherwise USD.
     */
    fun cost(usage: AiUsage): String = usage.costBrl?.let(::brl) ?: usd(usage.costUsd)

    fun seconds(ms: Long): String = decimal(ms / 1000.0, 1) + " s"

    fun ago(at: Long, now: Long): String {
        // A future timestamp clamps to zero minutes, giving "agora há pouco".
        val min = (now - at).coerceAtLeast(0) / 60_000
        return when {
            min < 1 -> "agora há pouco"
            min < 60 -> "há $min min"
            min < 24 * 60 -> "há ${min / 60} h"
            min < 48 * 60 -> "há 1 dia"
            else -> "há ${min / (24 * 60)} dias"
        }
    }

    /**
     * 1234567 reversed, chunked by three and reversed back gives "1.234.567".
     */
    fun count(n: Long): String = n.toString().reversed().chunked(3).joinToString(".").reversed()

    fun decimal(value: Double, places: Int): String {
        var factor = 1L
        repeat(places) { factor *= 10 }
        val scaled = (value * factor).roundToLong()
        val whole = count(scaled / factor)
        if (places == 0) return whole
        // Zero-padding keeps leading zeros: 1.05 at two places scales to 105, giving "1,05".
        return whole + "," + (scaled % factor).toString().padStart(places, '0')
    }
}
