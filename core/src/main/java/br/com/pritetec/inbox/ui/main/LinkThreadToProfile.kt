package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ContactDetails
import br.com.pritetec.inbox.api.ProjectUserProfile
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.linkProjectUser

/** Vincula a conversa ao perfil exibido na pré-visualização. */
internal suspend fun linkThreadToProfile(api: ApiClient, t: ThreadSummary, shown: ProjectUserProfile): ContactDetails =
    api.linkProjectUser(t.id, shown.id)
