// Stand-in for the backend server: mailboxes (accounts) with their folders and counters, account removal,
// folder management, the older-history calls, and the initial seed of the first user's mail.
package br.com.pritetec.inbox.stubs

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.AccountCreateRequest
import br.com.pritetec.inbox.api.AccountRemoved
import br.com.pritetec.inbox.api.AccountSettings
import br.com.pritetec.inbox.api.AccountTestRequest
import br.com.pritetec.inbox.api.AccountTestResult
import br.com.pritetec.inbox.api.Address
import br.com.pritetec.inbox.api.EmptyFolderResult
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.FolderInput
import br.com.pritetec.inbox.api.OlderResult
import br.com.pritetec.inbox.api.OutboxRequest
import br.com.pritetec.inbox.api.RemovedAccount
import br.com.pritetec.inbox.api.RemovedAccountProject
import br.com.pritetec.inbox.api.ReplaceCopied
import br.com.pritetec.inbox.api.ReplacedAccount
import br.com.pritetec.inbox.api.ServerSearchInput
import br.com.pritetec.inbox.api.ServerSearchResult
import br.com.pritetec.inbox.api.UnsubscribeLink
import br.com.pritetec.inbox.api.UserRef
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Serves mailboxes from in-memory records. seed adds the first superadmin and, when settings.seed
 * is set, two personal accounts with delivered and sent mail. The routes list, create, edit,
 * remove, restore and replace accounts, manage folders, and answer older-history and server-search
 * calls. Routes resolve the caller first and do their reads and writes inside state.tx, except the
 * login test, which only runs imapCheck. Removal only stamps removedAt and removedBy; PURGE_DAYS,
 * 30 days in milliseconds (2,592,000,000), is added to that stamp to give the reported purge time.
 * Changes go out through adminChanged or emit to the account's audience, with superadmins added
 * for creation and removal.
 */
private const val PURGE_DAYS = 30L * 24 * 3600 * 1000

/** O primeiro usuário (superadmin) e, com `seed`, duas contas dele com algumas conversas feitas pela própria entrega. */
fun StubState.seed() {
    val s = settings
    val u = addUser(s.name, s.email, s.password, superadmin = true)
    if (!s.seed) return
    val domain = domainOf(u.email)
    fun personal(email: String, name: String) = addAccount(
        AccountSettings(
            id = newId(), email = email, displayName = name, ownerUserId = u.id, imapHost = "imap.$domain",
            smtpHost = "smtp.$domain", username = email, lastSyncAt = isoOf(now()), syncState = "ok",
        ),
        s.password,
    )
    val main = personal(u.email, u.name)
    val team = personal("equipe@$domain", "Equipe")
    deliver(
        main, Address("Financeiro", "financeiro@$domain"), listOf(Address(u.name, u.email)), emptyList(),
        "Boletos do mês", "Olá,\n\nSeguem os boletos do mês para conferência.\n\nAbraços,\nFinanceiro", null,
        listOf(Triple("boletos.txt", "text/plain", "Boleto 1: R$ 120,00\nBoleto 2: R$ 80,00\n".toByteArray())),
        "<${UUID.randomUUID()}@$domain>", null, emptyList(),
    )
    deliver(
        main, Address("Comercial", "comercial@$domain"), listOf(Address(u.name, u.email)), emptyList(),
        "Proposta para o cliente novo", "Bom dia!\n\nPode revisar a proposta até sexta?\n\nObrigado.", null, emptyList(),
        "<${UUID.randomUUID()}@$domain>", null, emptyList(),
    )
    // Um boletim com descadastro por e-mail (List-Unsubscribe).
    deliver(
        team, Address("Novidades", "novidades@$domain"), listOf(Address("Equipe", team.s.email)), emptyList(),
        "Novidades da semana", "As novidades desta semana estão no site.\n\nPara não receber mais, use o descadastro.", null, emptyList(),
        "<${UUID.randomUUID()}@$domain>", null, emptyList(),
    ).apply { m = m.copy(unsubscribe = UnsubscribeLink(mailto = "mailto:descadastro@$domain?subject=unsubscribe")) }
    sendMail(
        u,
        OutboxRequest(
            clientUuid = UUID.randomUUID().toString(), accountId = team.s.id, to = listOf(Address(u.name, u.email)),
            subject = "Boas-vindas ao WeS Inbox", text = "Esta caixa é um stand-in do servidor, com os dados em memória.\n\nEquipe",
        ),
    )
}

/** A conta como o cliente a lista, com as pastas e os contadores. */
fun StubState.accountView(a: AccountRec): Account {
    val s = a.s
    val order = listOf("inbox", "sent", "drafts", "junk", "trash")
    val fs = foldersOf(s.id).sortedWith(compareBy({ order.indexOf(it.f.specialUse).let { i -> if (i < 0) 99 else i } }, { it.f.path }))
    return Account(
        id = s.id, email = s.email, displayName = s.displayName, projectId = s.projectId, signatureHtml = s.signatureHtml,
        signatureOnNew = s.signatureOnNew, signatureOnReply = s.signatureOnReply, signatureOnForward = s.signatureOnForward,
        lastSyncAt = s.lastSyncAt, lastError = s.lastError, syncState = s.syncState, authFailures = s.authFailures,
        authBlockedAt = s.authBlockedAt, folders = fs.map(::folderView), icon = s.icon, color = s.color,
        iconSource = s.iconSource, iconImageHash = s.iconImageHash,
    )
}

/** O teste de login IMAP, sem contatar ninguém: confere os campos que um login precisaria. */
fun imapCheck(host: String, port: Int, username: String, password: String): String? = when {
    !Regex("^[A-Za-z0-9.-]+$").matches(host.trim()) || (!host.contains('.') && host != "localhost") -> "Servidor IMAP inválido: $host"
    port !in 1..65535 -> "Porta IMAP inválida: $port"
    username.isBlank() -> "Informe o usuário."
    password.isBlank() -> "Informe a senha."
    else -> null
}

private val TEST_FOLDERS = listOf("INBOX", "Sent", "Drafts", "Junk", "Trash")

/** Um PNG de uma cor só, tirada do domínio: o ícone que a busca no site acharia. */
fun iconFor(domain: String): ByteArray {
    val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(sha256Hex(domain.toByteArray()).take(6).toInt(16))
    g.fillRect(0, 0, 32, 32)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun StubState.removedAccountView(a: AccountRec) = RemovedAccount(
    id = a.s.id, email = a.s.email, displayName = a.s.displayName,
    project = a.s.projectId?.let { projects[it] }?.let { RemovedAccountProject(it.p.id, it.p.name, it.p.slug, it.removedAt != null) },
    owner = a.s.ownerUserId?.let { users[it] }?.let { UserRef(it.id, it.name) },
    removedAt = isoOf(a.removedAt ?: 0), purgeAt = isoOf((a.removedAt ?: 0) + PURGE_DAYS),
    removedBy = a.removedBy?.let { users[it] }?.let { UserRef(it.id, it.name) }, removedWithProject = a.removedWithProject,
)

fun Route.mailboxRoutes(state: StubState) {
    get("/accounts") {
        val c = call.caller(state)
        call.reply(ListSerializer(Account.serializer()), state.tx { visibleAccounts(c.user).map(::accountView) })
    }

    post("/accounts/test") {
        call.caller(state)
        val r = call.body(AccountTestRequest.serializer())
        val ok = imapCheck(r.imapHost, r.imapPort, r.username, r.password) == null
        call.reply(AccountTestResult.serializer(), AccountTestResult(ok, if (ok) TEST_FOLDERS else emptyList()))
    }

    post("/accounts") {
        val c = call.caller(state)
        val r = call.body(AccountCreateRequest.serializer())
        val settings = state.tx {
            if (!r.email.contains('@')) invalid("E-mail inválido.")
            if (r.projectId == null && !c.user.canAddPersonal && !c.user.superadmin) forbidden()
            r.projectId?.let { projectFor(c, it, "manage") }
            if (accounts.values.any { it.removedAt == null && it.s.email.equals(r.email, true) && it.s.id != r.replaceAccountId }) {
                fail(HttpStatusCode.Conflict, "Já existe uma conta com esse e-mail.")
            }
            if (!r.skipTest) imapCheck(r.imapHost, r.imapPort, r.username, r.password)?.let { invalid("O login IMAP falhou: $it") }
            val s = AccountSettings(
                id = newId(), email = r.email.trim().lowercase(), displayName = r.displayName, projectId = r.projectId,
                ownerUserId = if (r.projectId == null) c.user.id else null, imapHost = r.imapHost, imapPort = r.imapPort,
                imapTls = r.imapTls, smtpHost = r.smtpHost, smtpPort = r.smtpPort, smtpTls = r.smtpTls, username = r.username,
                signatureHtml = r.signatureHtml, lastSyncAt = isoOf(now()), syncState = "ok",
            )
            val a = addAccount(s, r.password)
            r.replaceAccountId?.let { old -> a.s = a.s.copy(replaced = replaceAccount(c, old, a)) }
            adminChanged("accounts", "created", audienceOf(a) + superadmins(), c) { put("id", s.id); s.projectId?.let { put("project_id", it) } }
            a.s
        }
        call.reply(AccountSettings.serializer(), settings)
    }

    get("/accounts/{id}/settings") {
        val c = call.caller(state)
        val id = call.idParam()
        call.reply(AccountSettings.serializer(), state.tx { account(c, id).s })
    }

    patch("/accounts/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val p = call.jsonBody()
        val s = state.tx {
            val a = account(c, id)
            patchAccount(a, p)
            adminChanged("accounts", "updated", audienceOf(a), c) { put("id", id) }
            a.s
        }
        call.reply(AccountSettings.serializer(), s)
    }

    post("/accounts/{id}/fetch-icon") {
        val c = call.caller(state)
        val id = call.idParam()
        val s = state.tx {
            val a = account(c, id)
            val png = iconFor(domainOf(a.s.email))
            a.icon = png
            a.s = a.s.copy(iconSource = "site", iconImageHash = sha256Hex(png).take(16))
            adminChanged("accounts", "updated", audienceOf(a), c) { put("id", id) }
            a.s
        }
        call.reply(AccountSettings.serializer(), s)
    }

    get("/accounts/{id}/icon-image") {
        val c = call.caller(state)
        val id = call.idParam()
        val png = state.tx { account(c, id).icon } ?: notFound("Ícone")
        call.respondBytes(png, ContentType.Image.PNG)
    }

    delete("/accounts/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val confirm = call.jsonBody()["confirm"]?.str().orEmpty()
        val removed = state.tx {
            val a = account(c, id)
            if (!confirm.trim().equals(a.s.email, ignoreCase = true)) invalid("Para confirmar, digite o e-mail da conta: ${a.s.email}")
            val audience = audienceOf(a) + superadmins()
            a.removedAt = now(); a.removedBy = c.user.id
            adminChanged("accounts", "deleted", audience, c) { put("id", id) }
            AccountRemoved(id, a.s.email, isoOf(a.removedAt!!), isoOf(a.removedAt!! + PURGE_DAYS))
        }
        call.reply(AccountRemoved.serializer(), removed)
    }

    post("/accounts/{id}/restore") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            c.requireSuperadmin()
            val a = accounts[id]?.takeIf { it.removedAt != null } ?: notFound("Conta removida")
            if (accounts.values.any { it.removedAt == null && it.s.email.equals(a.s.email, true) }) {
                fail(HttpStatusCode.Conflict, "Já existe uma conta ativa com esse e-mail.")
            }
            a.removedAt = null; a.removedBy = null; a.removedWithProject = false
            adminChanged("accounts", "created", audienceOf(a) + superadmins(), c) { put("id", id) }
        }
        call.respondJsonText(buildJsonObject { put("id", id); put("status", "active") }.toString())
    }

    get("/admin/accounts/removed") {
        val c = call.caller(state)
        val list = state.tx { c.requireSuperadmin(); accounts.values.filter { it.removedAt != null }.map { removedAccountView(it) } }
        call.reply(ListSerializer(RemovedAccount.serializer()), list)
    }

    // ---------- pastas ----------

    post("/accounts/{id}/folders") {
        val c = call.caller(state)
        val id = call.idParam()
        val input = call.body(FolderInput.serializer())
        val f = state.tx {
            val a = account(c, id)
            val parent = input.parentId?.let { p -> folders[p]?.takeIf { it.accountId == id } ?: notFound("Pasta") }
            val folder = FolderRec(Folder(newId(), pathOf(parent, input.name), input.name.trim(), parentId = parent?.f?.id, editable = true), id)
            if (foldersOf(id).any { it.f.path.equals(folder.f.path, true) }) fail(HttpStatusCode.Conflict, "Já existe uma pasta com esse nome.")
            folders[folder.f.id] = folder
            emit("account.folders_updated", audienceOf(a)) { put("account_id", id) }
            folderView(folder)
        }
        call.reply(Folder.serializer(), f)
    }

    patch("/folders/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        val input = call.body(FolderInput.serializer())
        val f = state.tx {
            val folder = folder(c, id)
            if (!folder.f.editable) invalid("As pastas do sistema não podem ser renomeadas.")
            val parent = input.parentId?.let { p -> folders[p]?.takeIf { it.accountId == folder.accountId && it.f.id != id } ?: notFound("Pasta") }
                ?: folder.f.parentId?.let { folders[it] }
            val oldPath = folder.f.path
            folder.f = folder.f.copy(name = input.name.trim(), path = pathOf(parent, input.name), parentId = parent?.f?.id)
            // As subpastas acompanham o caminho novo.
            foldersOf(folder.accountId).filter { it.f.path.startsWith("$oldPath/") }
                .forEach { it.f = it.f.copy(path = folder.f.path + it.f.path.removePrefix(oldPath)) }
            emit("account.folders_updated", audienceOf(accounts.getValue(folder.accountId))) { put("account_id", folder.accountId) }
            folderView(folder)
        }
        call.reply(Folder.serializer(), f)
    }

    delete("/folders/{id}") {
        val c = call.caller(state)
        val id = call.idParam()
        state.tx {
            val folder = folder(c, id)
            if (!folder.f.editable) invalid("As pastas do sistema não podem ser excluídas.")
            if (folders.values.any { it.f.parentId == id }) fail(HttpStatusCode.Conflict, "Exclua antes as subpastas.")
            // Como no IMAP, o que estava na pasta vai para a lixeira.
            val trash = special(folder.accountId, "trash")
            val moved = messages.values.filter { it.m.folderId == id }
            moved.forEach { it.prevFolderId = null; it.m = it.m.copy(folderId = trash.f.id) }
            folders.remove(id)
            moved.map { it.threadId }.distinct().mapNotNull { threads[it] }.forEach(::threadUpdated)
            emit("account.folders_updated", audienceOf(accounts.getValue(folder.accountId))) { put("account_id", folder.accountId) }
        }
        call.ok()
    }

    post("/folders/{id}/empty") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            folder(c, id)
            val gone = messages.values.filter { it.m.folderId == id }
            gone.forEach(::deleteMessage)
            val touched = gone.map { it.threadId }.distinct().mapNotNull { threads[it] }
            touched.forEach { if (!dropIfEmpty(it)) threadUpdated(it) }
            EmptyFolderResult(gone.size, touched.size)
        }
        call.reply(EmptyFolderResult.serializer(), r)
    }

    // Todo o histórico já está guardado: nada a importar; informa a data mais antiga da pasta.
    post("/folders/{id}/older") {
        val c = call.caller(state)
        val id = call.idParam()
        val r = state.tx {
            folder(c, id)
            OlderResult(0, false, messages.values.filter { it.m.folderId == id }.minByOrNull { it.at }?.m?.date)
        }
        call.reply(OlderResult.serializer(), r)
    }

    post("/search/older") {
        val c = call.caller(state)
        val input = call.body(ServerSearchInput.serializer())
        val q = input.q
        val address = input.address
        val r = state.tx {
            val scope = visibleAccounts(c.user).filter { a ->
                (input.accountId == null || a.s.id == input.accountId) && (input.projectId == null || a.s.projectId == input.projectId)
            }.map { it.s.id }.toSet()
            val hits = messages.values.filter { m ->
                m.accountId in scope && (input.folderId == null || m.m.folderId == input.folderId) &&
                    (q.isNullOrBlank() || matchesText(m, q)) &&
                    (address.isNullOrBlank() || (listOfNotNull(m.m.from) + m.m.to + m.m.cc).any { it.address.equals(address.trim(), true) })
            }.sortedByDescending { it.at }
            val ids = hits.map { it.threadId }.distinct()
            val limit = input.limit ?: 50
            ServerSearchResult(0, hits.mapNotNull { it.m.folderId }.distinct().size, ids.size > limit, ids.take(limit))
        }
        call.reply(ServerSearchResult.serializer(), r)
    }
}

private fun pathOf(parent: FolderRec?, name: String): String =
    if (parent == null) name.trim() else parent.f.path + parent.f.delimiter + name.trim()

fun matchesText(m: MsgRec, q: String): Boolean {
    val hay = listOf(m.m.subject, StubState.textOf(m.m), m.m.from?.address, m.m.from?.name) + m.m.to.map { it.address } +
        m.m.attachments.map { it.filename }
    return q.trim().split(Regex("\\s+")).all { word -> hay.any { it?.contains(word, ignoreCase = true) == true } }
}

/** Aplica as chaves do `AccountPatch.toJson()` que vieram. */
private fun StubState.patchAccount(a: AccountRec, p: JsonObject) {
    fun str(k: String) = (p[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun bool(k: String) = (p[k] as? JsonPrimitive)?.booleanOrNull
    fun int(k: String) = (p[k] as? JsonPrimitive)?.intOrNull
    val s = a.s
    var n = s.copy(
        displayName = if ("display_name" in p) str("display_name") else s.displayName,
        signatureHtml = if ("signature_html" in p) str("signature_html") else s.signatureHtml,
        signatureOnNew = bool("signature_on_new") ?: s.signatureOnNew,
        signatureOnReply = bool("signature_on_reply") ?: s.signatureOnReply,
        signatureOnForward = bool("signature_on_forward") ?: s.signatureOnForward,
        syncEnabled = bool("sync_enabled") ?: s.syncEnabled,
        imapHost = str("imap_host") ?: s.imapHost, imapPort = int("imap_port") ?: s.imapPort, imapTls = bool("imap_tls") ?: s.imapTls,
        smtpHost = str("smtp_host") ?: s.smtpHost, smtpPort = int("smtp_port") ?: s.smtpPort, smtpTls = bool("smtp_tls") ?: s.smtpTls,
        username = str("username") ?: s.username,
        icon = if ("icon" in p) str("icon") else s.icon, color = if ("color" in p) str("color") else s.color,
        iconSource = if ("icon_source" in p) str("icon_source") else s.iconSource, iconUrl = if ("icon_url" in p) str("icon_url") else s.iconUrl,
    )
    // O servidor baixa a imagem do endereço novo uma vez; aqui, sem rede, ela sai do próprio endereço.
    str("icon_url")?.takeIf { it != s.iconUrl }?.let { url -> a.icon = iconFor(url); n = n.copy(iconImageHash = sha256Hex(a.icon!!).take(16)) }
    val password = str("password") ?: a.password
    val loginChanged = n.imapHost != s.imapHost || n.imapPort != s.imapPort || n.username != s.username || password != a.password
    if (loginChanged && bool("skip_test") != true) imapCheck(n.imapHost, n.imapPort, n.username, password)?.let { invalid("O login IMAP falhou: $it") }
    if (loginChanged) n = n.copy(authFailures = 0, authBlockedAt = null, lastError = null)
    n = n.copy(syncState = if (!n.syncEnabled) "paused" else "ok")
    a.s = n
    a.password = password
    if (loginChanged && s.syncState == "auth_blocked") emit("account.auth_unblocked", audienceOf(a)) { put("account_id", a.s.id) }
}

/** Troca de conta: a nova herda etiquetas, regras, bloqueios e contatos da antiga, que é removida. */
private fun StubState.replaceAccount(c: Caller, oldId: Long, into: AccountRec): ReplacedAccount {
    val old = account(c, oldId)
    val newId = into.s.id
    var nl = 0; var nr = 0; var nb = 0; var nc = 0
    labels.values.filter { it.l.accountId == oldId }.forEach { it.l = it.l.copy(accountId = newId); nl++ }
    rules.values.filter { it.r.accountId == oldId }.forEach { it.r = it.r.copy(accountId = newId); nr++ }
    blocks.values.filter { it.b.accountId == oldId }.forEach { it.b = it.b.copy(accountId = newId, accountEmail = into.s.email); nb++ }
    contacts.values.filter { it.c.accountId == oldId }.forEach { it.c = it.c.copy(accountId = newId); nc++ }
    old.removedAt = now(); old.removedBy = c.user.id
    adminChanged("accounts", "deleted", audienceOf(into) + superadmins(), c) { put("id", oldId) }
    return ReplacedAccount(oldId, old.s.email, removed = true, copied = ReplaceCopied(nl, nr, nb, nc))
}
