/*
 * Creates a project contact from a conversation by passing only its id to the API, returning the
 * contact details.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.api.ApiClient
import br.com.pritetec.inbox.api.ContactDetails
import br.com.pritetec.inbox.api.ThreadSummary
import br.com.pritetec.inbox.api.createProjectContact

internal suspend fun createContact(api: ApiClient, t: ThreadSummary): ContactDetails =
    api.createProjectContact(t.id)
