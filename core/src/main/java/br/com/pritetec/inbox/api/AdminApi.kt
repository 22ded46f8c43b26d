package br.com.pritetec.inbox.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Client da API admin (@Administrator).
 */

/** Renderiza um mapa de variáveis no formato `.env` (variáveis conhecidas primeiro). */
fun envAsDotEnv(env: Map<String, String>): String {
    // These are the variables that always lead the output. Any of them absent from `env` is simply
    // skipped.
    val ordem = listOf("WES_INBOX_PROJECT", "WES_INBOX_SECRET", "WES_INBOX_PATH")
    // Keys from `ordem` come first, in that fixed order and only if present. All other keys follow
    // in the map's own iteration order. For example, {B=1, WES_INBOX_PATH=/x} renders as
    // "WES_INBOX_PATH=/x\nB=1\n".
    val chaves = ordem.filter { it in env } + env.keys.filter { it !in ordem }
    // Every line ends with a newline, including the last one, so an empty map yields "\n". Values
    // are written verbatim, without quoting.
    return chaves.joinToString("\n", postfix = "\n") { "$it=${env[it]}" }
}

/** Chamada admin: corpo JSON (se houver) + (des)serialização. */
suspend fun <T : Any> ApiClient.adminCall(
    method: HttpMethod,
    path: String,
    body: JsonElement?,
    serializer: KSerializer<T>,
): T = call(method, path, serializer, body?.let { apiJson.encodeToString(JsonElement.serializer(), it) })

/**
 * This turns a typed request into a JsonElement, so typed bodies and the patches' toJson() both
 * fit adminCall's single `body` parameter. adminCall then encodes the tree to a string, or sends
 * no body when it is null.
 */
fun <B> json(ser: KSerializer<B>, body: B): JsonElement =
    apiJson.encodeToJsonElement(ser, body)

/** @Administrator: testa a conexão IMAP. */
suspend fun ApiClient.testAccount(req: AccountTestRequest): AccountTestResult =
    adminCall(HttpMethod.Post, "/accounts/test",
        json(AccountTestRequest.serializer(), req), AccountTestResult.serializer())

/** @Administrator: cria uma conta-e-mail. */
suspend fun ApiClient.createAccount(req: AccountCreateRequest): AccountSettings =
    adminCall(HttpMethod.Post, "/accounts",
        json(AccountCreateRequest.serializer(), req), AccountSettings.serializer())

/** @Administrator: configurações de uma conta-e-mail. */
suspend fun ApiClient.accountSettings(id: Long): AccountSettings =
    adminCall(HttpMethod.Get, "/accounts/$id/settings", null, AccountSettings.serializer())

/** @Administrator: edita configurações de uma conta. */
suspend fun ApiClient.patchAccount(id: Long, patch: AccountPatch): AccountSettings =
    adminCall(HttpMethod.Patch, "/accounts/$id", patch.toJson(), AccountSettings.serializer())

/** @Administrator: lista os projetos. */
suspend fun ApiClient.adminProjects(): List<AdminProject> =
    adminCall(HttpMethod.Get, "/admin/projects", null, ListSerializer(AdminProject.serializer()))

/** @Administrator: cria projeto. */
suspend fun ApiClient.createProject(req: ProjectCreateRequest): ProjectCreated =
    adminCall(HttpMethod.Post, "/projects",
        json(ProjectCreateRequest.serializer(), req), ProjectCreated.serializer())

/** @Administrator: edita projeto. */
suspend fun ApiClient.patchProject(id: Long, patch: ProjectPatch): AdminProject =
    adminCall(HttpMethod.Patch, "/projects/$id", patch.toJson(), AdminProject.serializer())

/** @Administrator: re-busca o ícone do projeto. */
suspend fun ApiClient.fetchProjectIcon(id: Long): AdminProject =
    adminCall(HttpMethod.Post, "/projects/$id/fetch-icon", null, AdminProject.serializer())

/** @Administrator: re-busca o ícone da conta-e-mail. */
suspend fun ApiClient.fetchAccountIcon(id: Long): AccountSettings =
    adminCall(HttpMethod.Post, "/accounts/$id/fetch-icon", null, AccountSettings.serializer())

/** @Administrator: testa a conexão do conector do projeto. */
suspend fun ApiClient.connectorTest(id: Long): ConnectorTestResult =
    adminCall(HttpMethod.Post, "/projects/$id/connector-test", null, ConnectorTestResult.serializer())

/* ---- Assuntos (tags) globais (@Administrator) ------------------------------ */

/** @Administrator: lista os assuntos do servidor. */
suspend fun ApiClient.adminCategories(): List<AdminCategory> =
    adminCall(HttpMethod.Get, "/categories", null, ListSerializer(AdminCategory.serializer()))

/** @Administrator: cria um assunto. */
suspend fun ApiClient.createCategory(req: CategoryCreateRequest): AdminCategory =
    adminCall(HttpMethod.Post, "/categories",
        json(CategoryCreateRequest.serializer(), req), AdminCategory.serializer())

/** @Administrator: edita um assunto. */
suspend fun ApiClient.patchCategory(id: Long, patch: CategoryPatch): AdminCategory =
    adminCall(HttpMethod.Patch, "/categories/$id", patch.toJson(), AdminCategory.serializer())
