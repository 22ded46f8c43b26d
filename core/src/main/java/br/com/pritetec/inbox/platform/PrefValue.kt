package br.com.pritetec.inbox.platform

/** Um valor tipado de `user_pref`. */
sealed interface PrefValue {
    data class Str(val value: String) : PrefValue
    /**
     * Whole numbers only, held as Long; fractions are not parsed.
     */
    data class Num(val value: Long) : PrefValue
    data class Bool(val value: Boolean) : PrefValue
}
