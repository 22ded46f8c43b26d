package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.ContactDetailsStore
import br.com.pritetec.inbox.api.ContactInput
import br.com.pritetec.inbox.api.ContactPatch
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.contacts
import br.com.pritetec.inbox.api.createContact
import br.com.pritetec.inbox.api.createProjectContact
import br.com.pritetec.inbox.api.deleteContact
import br.com.pritetec.inbox.api.linkProjectUser
import br.com.pritetec.inbox.api.markContactsUsed
import br.com.pritetec.inbox.api.previewProjectUser
import br.com.pritetec.inbox.api.searchProjectUsers
import br.com.pritetec.inbox.api.suggestContacts
import br.com.pritetec.inbox.api.updateContact
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContactTest {
    @Test
    fun addressBookCrudSuggestAndUse() = withApp { _, app ->
        val c = app.api.createContact(ContactInput("personal", "Maria@Cliente.com", "Maria"))
        assertEquals("maria@cliente.com", c.email)
        assertEquals(409, assertFailsWith<ApiException> { app.api.createContact(ContactInput("personal", "maria@cliente.com")) }.status)
        assertEquals("VIP", app.api.updateContact(c.id, ContactPatch(note = "VIP")).note)
        app.api.markContactsUsed(listOf("maria@cliente.com"))
        assertEquals(1, app.api.contacts("mar").single().useCount)
        assertEquals("contact", app.api.suggestContacts("mar", null).first().source)
        assertTrue(app.api.suggestContacts("financeiro", null).any { it.source == "recent" })
        app.api.deleteContact(c.id)
        assertEquals(emptyList(), app.api.contacts())
    }

    @Test
    fun threadContactProjectUserAndLink() = withApp { rig, app ->
        val (project, account) = projectWithMailbox(app)
        val personal = app.api.accounts().first { it.projectId == null }
        rig.mailFromOutside(app, personal.id, "contato@loja.com.br", "Pedido 42", "Onde está meu pedido?")
        val thread = app.api.threads(ThreadFilter(accountId = account)).items.single().id
        val store = ContactDetailsStore(app.api)
        val details = store.get(thread)
        assertEquals("email", details.userMatch)
        assertTrue(details.contactCreate)
        val found = app.api.searchProjectUsers(thread, personal.email.substringBefore('@')).single()
        assertEquals(personal.email, app.api.previewProjectUser(thread, found.id).fields.first().text())
        assertEquals("manual", app.api.linkProjectUser(thread, found.id).userMatch)
        assertNull(app.api.linkProjectUser(thread, null).user)
        val created = app.api.createProjectContact(thread)
        assertEquals("LOJA-1", created.contact!!.ticketCode)
        assertEquals("LOJA-1", store.get(thread, force = true).contact!!.ticketCode)
        assertEquals(project, app.api.threads(ThreadFilter(accountId = account)).items.single().projectId)
    }
}
