package br.com.pritetec.inbox.send

/** As duas prateleiras da tela. */
enum class OutboxSection { Pending, Recent }
