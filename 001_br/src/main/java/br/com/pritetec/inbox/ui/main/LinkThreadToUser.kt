package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ContactDetails
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.linkProjectUser

/** Vincula a conversa sem informar um userId (null). */
internal suspend fun linkThreadToUser(api: ApiClient, t: ThreadSummary): ContactDetails =
    api.linkProjectUser(t.id, null)
