package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.RuleAction
import br.com.pritetec.inbox.api.RuleCondition
import br.com.pritetec.inbox.api.RuleInput
import br.com.pritetec.inbox.api.RulePreviewRequest
import br.com.pritetec.inbox.api.RuleRunRequest
import br.com.pritetec.inbox.api.ThreadFilter
import br.com.pritetec.inbox.api.createRule
import br.com.pritetec.inbox.api.deleteRule
import br.com.pritetec.inbox.api.previewRule
import br.com.pritetec.inbox.api.reorderRules
import br.com.pritetec.inbox.api.rules
import br.com.pritetec.inbox.api.runRule
import br.com.pritetec.inbox.api.toInput
import br.com.pritetec.inbox.api.updateRule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive

class RuleTest {
    private fun fromDomain(account: Long, name: String) = RuleInput(
        "account", account, null, name, conditions = listOf(RuleCondition("from", "domain", JsonPrimitive("exemplo.com.br"))),
        actions = listOf(RuleAction("move", folderPath = "Trash")),
    )

    @Test
    fun rulesCrudAndOrder() = withApp { _, app ->
        val account = app.api.accounts().first().id
        val a = app.api.createRule(fromDomain(account, "A"))
        val b = app.api.createRule(fromDomain(account, "B"))
        assertTrue(a.canEdit)
        assertEquals(false, app.api.updateRule(a.id, a.toInput().copy(enabled = false)).enabled)
        app.api.reorderRules(listOf(b.id, a.id))
        assertEquals(listOf("B", "A"), app.api.rules().map { it.name })
        app.api.deleteRule(b.id)
        assertEquals(listOf(a.id), app.api.rules().map { it.id })
    }

    @Test
    fun previewMatchesStoredThreadsAndRunMovesThem() = withApp { rig, app ->
        val account = app.api.accounts().first { it.email == rig.settings.email }
        val rule = fromDomain(account.id, "Internos").copy(conditions = listOf(RuleCondition("subject", "contains", JsonPrimitive("boletos"))))
        val preview = app.api.previewRule(RulePreviewRequest(rule))
        assertEquals(listOf("Boletos do mês"), preview.sample.map { it.subject })
        val saved = app.api.createRule(rule)
        assertEquals(1, app.api.runRule(saved.id, RuleRunRequest()).applied)
        val trash = account.folders.first { it.specialUse == "trash" }.id
        assertEquals(listOf("Boletos do mês"), app.api.threads(ThreadFilter(folderId = trash)).items.map { it.subject })
    }

    @Test
    fun enabledRuleActsOnNewMail() = withApp { rig, app ->
        val accounts = app.api.accounts()
        val me = accounts.first { it.email == rig.settings.email }
        app.api.createRule(fromDomain(me.id, "Equipe vai para a lixeira"))
        val thread = rig.mailFromOutside(app, accounts.first { it.id != me.id }.id, me.email, "Aviso", "Teste de filtro")
        val inTrash = app.api.threads(ThreadFilter(folderId = me.folders.first { it.specialUse == "trash" }.id)).items
        assertTrue(inTrash.any { it.subject == "Aviso" })
        assertTrue(app.api.thread(thread).messages.isNotEmpty())
    }
}
