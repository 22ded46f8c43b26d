package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.ThreadDetail

/** Detalhe vindo do cache local, com a marca [stale] da origem. */
data class CachedDetail(val detail: ThreadDetail, val stale: Boolean)
