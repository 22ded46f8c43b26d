package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.BlockInput
import br.com.pritetec.inbox.api.SpamSettingsSave
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.blocks
import br.com.pritetec.inbox.api.createBlock
import br.com.pritetec.inbox.api.deleteBlock
import br.com.pritetec.inbox.api.previewBlock
import br.com.pritetec.inbox.api.reportSpam
import br.com.pritetec.inbox.api.saveSpamSettings
import br.com.pritetec.inbox.api.spamReports
import br.com.pritetec.inbox.api.spamSettings
import br.com.pritetec.inbox.api.spamhausCount
import br.com.pritetec.inbox.api.unsubscribe
import br.com.pritetec.inbox.api.unsubscribeInfo
import br.com.pritetec.inbox.api.unsubscribes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BlockTest {
    @Test
    fun blockedSenderGoesToSpam() = withApp { rig, app ->
        val accounts = app.api.accounts()
        val me = accounts.first { it.email == rig.settings.email }
        val team = accounts.first { it.id != me.id }
        val input = BlockInput("account", "address", team.email.uppercase(), accountId = me.id, purgeExisting = true)
        assertEquals(1, app.api.previewBlock(input).existing)
        val block = app.api.createBlock(input)
        assertEquals(1, block.purged)
        rig.mailFromOutside(app, team.id, me.email, "De novo", "Mais uma vez")
        val junk = me.folders.first { it.specialUse == "junk" }.id
        assertTrue(app.api.threads(ThreadFilter(folderId = junk)).items.any { it.subject == "De novo" })
        assertEquals(1, app.api.blocks().single().hits)
        app.api.deleteBlock(block.id)
        assertEquals(emptyList(), app.api.blocks())
    }

    @Test
    fun spamReportsAndSettings() = withApp { rig, app ->
        val s = app.api.saveSpamSettings(SpamSettingsSave(true, listOf("abuso@exemplo.org"), "chave-spamhaus-1234"))
        assertTrue(s.spamhausConfigured)
        assertEquals("…1234", app.api.spamSettings().spamhausHint)
        val t = app.api.threads(ThreadFilter(query = "boletos")).items.single()
        assertEquals(1, app.api.reportSpam(t.id).reported)
        assertEquals(1, app.api.reportSpam(t.id).already)
        assertEquals(listOf("abuse@exemplo.com.br", "abuso@exemplo.org"), app.api.spamReports().single().recipients)
        assertEquals(0, app.api.spamhausCount().total)
        assertTrue(rig.settings.email.isNotEmpty())
    }

    @Test
    fun unsubscribeByMailIsSentFromTheAccount() = withApp { _, app ->
        val t = app.api.threads(ThreadFilter(query = "novidades")).items.single()
        val msg = app.api.thread(t.id).messages.single()
        val info = app.api.unsubscribeInfo(msg.id)
        assertEquals("mailto", info.method)
        assertEquals("exemplo.com.br", info.domain)
        val r = app.api.unsubscribe(msg.id)
        assertEquals("sent", r.status)
        assertEquals(1, app.api.unsubscribes().single().count)
        val sent = app.api.accounts().first { it.id == t.accountId }.folders.first { it.specialUse == "sent" }.id
        assertTrue(app.api.threads(ThreadFilter(folderId = sent)).items.any { it.subject == "unsubscribe" })
    }
}
