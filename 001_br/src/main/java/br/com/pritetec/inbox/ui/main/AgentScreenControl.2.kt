package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.agentui.AgentUiError

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Leitura tolerante de um campo primitivo; ausente, nulo ou não primitivo vira null. */
fun JsonObject.text(key: String): String? =
    (get(key) as? JsonPrimitive)?.contentOrNull

/**
 * Like text, but also parses a quoted number such as "12" into 12; fractional or out-of-range
 * values give null.
 */
fun JsonObject.long_(key: String): Long? =
    (get(key) as? JsonPrimitive)?.longOrNull

/**
 * Id obrigatório; se faltar ou não for um número, recusa com erro legível.
 */
fun JsonObject.id(key: String): Long =
    long_(key) ?: throw AgentUiError("Falta \"$key\".")
