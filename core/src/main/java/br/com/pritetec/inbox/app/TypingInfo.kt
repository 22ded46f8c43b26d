package br.com.pritetec.inbox.app

import br.com.pritetec.inbox.api.EventUser

/**
 * Quem está digitando e até quando.
 */
data class TypingInfo(val user: EventUser, val until: Long)
