package br.com.pritetec.inbox.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Quais CAIXAS (id) podem gerar notificação. Sem entrada = todas ligadas; com
 *  entrada, só as caixas cujos ids estão na lista. */
object NotifyAccounts {
    const val KEY = "notify_accounts"

    fun chosen(prefs: PrefsRepository): Set<Long>? =
        (prefs.prefs.value[KEY] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }?.toSet()

    fun isOn(prefs: PrefsRepository, accountId: Long?): Boolean {
        // With no stored list every mailbox notifies, even a null id; once a list exists, a null
        // id never matches.
        val chosen = chosen(prefs) ?: return true
        return accountId != null && accountId in chosen
    }

    /** Liga/desliga várias caixas de uma vez; `all` materializa o “ligado por padrão”. */
    fun set(prefs: PrefsRepository, all: Collection<Long>, ids: Collection<Long>, on: Boolean) {
        // The first change copies `all` in, so turning one off keeps the others on.
        val base = chosen(prefs) ?: all.toSet()
        val next = if (on) base + ids else base - ids.toSet()
        prefs.update(mapOf(KEY to JsonArray(next.sorted().map(::JsonPrimitive))))
    }
}
