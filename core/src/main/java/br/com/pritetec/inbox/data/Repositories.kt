package br.com.pritetec.inbox.data

import kotlin.time.Clock

/** Tempo em ms epoch. */
fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()
