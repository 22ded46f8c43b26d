package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ContactDetails
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.linkProjectUser

/** Desvincula o usuário da conversa: o userId vai nulo. */
internal suspend fun unlinkThreadUser(api: ApiClient, t: ThreadSummary): ContactDetails =
    api.linkProjectUser(t.id, null)
