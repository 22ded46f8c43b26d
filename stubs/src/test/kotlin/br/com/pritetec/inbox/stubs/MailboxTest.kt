package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.AccountCreateRequest
import br.com.pritetec.inbox.api.AccountPatch
import br.com.pritetec.inbox.api.AccountTestRequest
import br.com.pritetec.inbox.api.ApiException
import br.com.pritetec.inbox.api.AvatarOwner
import br.com.pritetec.inbox.api.iconImage
import br.com.pritetec.inbox.data.AdminRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MailboxTest {
    @Test
    fun accountIsTestedCreatedPatchedRemovedAndRestored() = withApp { rig, app ->
        val admin = AdminRepository(app)
        assertFalse(admin.testAccount(AccountTestRequest("sem host", username = "x", password = "y")).ok)
        assertTrue(admin.testAccount(AccountTestRequest("imap.loja.com.br", username = "vendas@loja.com.br", password = "s")).ok)
        val created = admin.createAccount(AccountCreateRequest("vendas@loja.com.br", "Vendas", null, "imap.loja.com.br", smtpHost = "smtp.loja.com.br", username = "vendas@loja.com.br", password = "s"))
        assertTrue(app.inbox.accounts.value.any { it.id == created.id && it.folders.size == 5 })
        assertEquals("Loja", admin.patchAccount(created.id, AccountPatch(displayName = "Loja", syncEnabled = false)).displayName)
        assertEquals("paused", admin.accountSettings(created.id).syncState)
        val icon = admin.fetchAccountIcon(created.id)
        assertTrue(app.api.iconImage(AvatarOwner.Account(created.id), icon.iconImageHash!!).isNotEmpty())
        assertEquals(422, assertFailsWith<ApiException> { admin.removeAccount(created.id, "outra@loja.com.br") }.status)
        admin.removeAccount(created.id, "VENDAS@loja.com.br")
        assertTrue(app.inbox.accounts.value.none { it.id == created.id })
        assertEquals(listOf(created.id), admin.removedAccounts().map { it.id })
        admin.restoreAccount(created.id)
        assertTrue(app.inbox.accounts.value.any { it.id == created.id })
    }
}
