package br.com.pritetec.inbox.api

import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Formatação de exibição do [ProjectField] (datas ISO→dd/MM/aaaa, moeda→R$, boolean capitalizado).
 * Funções puras sobre o campo (sem estado). */
object ProjectFieldFormat {
    private val ISO_DATE = Regex("^(\\d{4})-(\\d{2})-(\\d{2})")
    private val ISO_TIME = Regex("^\\d{4}-\\d{2}-\\d{2}[T ](\\d{2}:\\d{2})")

    /** String de exibição do campo, ou null se o valor não veio. */
    fun display(f: ProjectField): String? {
        val raw = f.text() ?: return null
        return when (f.type) {
            "date" -> date(raw)
            "money" -> (f.value as? JsonPrimitive)?.doubleOrNull?.let { money(it, f.currency) } ?: raw
            "datetime" -> dateTime(raw)
            "boolean" -> raw.replaceFirstChar { it.uppercase() }
            else -> raw
        }
    }

    /** `2.500,00` em pt-BR (ponto de milhar, vírgula decimal), calculado em centavos inteiros. */
    fun money(value: Double, currency: String?): String {
        // Rounds the absolute value so the sign is added once in front: -2500.5 gives 250050 cents
        // and "-R$ 2.500,50".
        val cents = (Math.abs(value) * 100).roundToLong()
        val reais = cents / 100
        // Digits are grouped from the right by reversing, chunking by three and reversing back:
        // 1234567 gives "1.234.567".
        val intPart = reais.toString().reversed().chunked(3).joinToString(".").reversed()
        val decPart = (cents % 100).toString().padStart(2, '0')
        val sign = if (value < 0) "-" else ""
        // A null or blank currency falls back to BRL.
        val cur = currency?.uppercase()?.takeIf { it.isNotBlank() } ?: "BRL"
        val prefix = if (cur == "BRL") "R$ " else "$cur "
        return "$sign$prefix$intPart,$decPart"
    }

    /** `2026-06-02…` → `02/06/2026`; qualquer outra coisa fica crua. */
    fun date(v: String): String {
        val m = ISO_DATE.find(v) ?: return v
        val (y, mo, d) = m.destructured
        return "$d/$mo/$y"
    }

    /** `2026-06-02T09:05` → `02/06/2026 09:05`; sem horário, só a data. */
    fun dateTime(v: String): String {
        // Seconds and time zone are dropped, keeping only HH:mm.
        val time = ISO_TIME.find(v)?.groupValues?.get(1)
        return date(v) + (time?.let { " $it" } ?: "")
    }
}
