/*
 * Holds the permission keys that project permission sets are checked against, plus the role
 * presets, grouped labels and dependency rules built from them. withImplied adds the permissions a
 * selection depends on, and without drops those that depend on a removed one. presetOf expands a
 * selection first, then looks for a preset with exactly the same set. Results come back in the
 * order of ALL, whatever the input order.
 */
package br.com.pritetec.inbox.data

/**
 * Catálogo de permissões de projeto.
 */
object Perm {
    /**
     * These string values are what Project.can looks up in a project's permission set.
     */
    const val REPLY = "reply"
    const val ORGANIZE = "organize"
    const val TRASH = "trash"
    const val DELETE_FOREVER = "delete_forever"
    const val EMPTY_TRASH = "empty_trash"
    const val EMPTY_FOLDER = "empty_folder"
    const val FOLDERS_CREATE = "folders_create"
    const val FOLDERS_RENAME = "folders_rename"
    const val FOLDERS_DELETE = "folders_delete"
    const val RULES = "rules"
    const val TEMPLATES_OWN = "templates_own"
    const val TEMPLATES_ALL = "templates_all"
    const val AI = "ai"
    const val MANAGE = "manage"
    const val MEMBERS = "members"

    /**
     * Defines the order of every list returned by withImplied and without, and is the full grade
     * behind the "admin" preset.
     */
    val ALL = listOf(REPLY, ORGANIZE, TRASH, DELETE_FOREVER, EMPTY_TRASH, EMPTY_FOLDER,
        FOLDERS_CREATE, FOLDERS_RENAME, FOLDERS_DELETE, RULES, TEMPLATES_OWN,
        TEMPLATES_ALL, AI, MANAGE, MEMBERS)

    /** Predefinições do seletor de papel. */
    val PRESETS = mapOf(
        "admin" to ALL,
        "atendente" to listOf(REPLY, ORGANIZE, TRASH, AI),
        "leitura" to emptyList(),
    )

    /** Catálogo agrupado pra tela "Permissões". */
    val GROUPS: List<Pair<String, List<Pair<String, String>>>> = listOf(
        "Responder" to listOf(REPLY to "Responder, encaminhar e escrever"),
        "Organizar" to listOf(ORGANIZE to "Mover, arquivar, categoria, etiquetas e atribuir"),
        "Apagar" to listOf(
            TRASH to "Mover para a Lixeira e o Spam",
            DELETE_FOREVER to "Excluir de vez (Shift+Delete)",
            EMPTY_TRASH to "Esvaziar a Lixeira e o Spam",
            EMPTY_FOLDER to "Esvaziar a Entrada, os Enviados e as outras pastas",
        ),
        "Pastas" to listOf(
            FOLDERS_CREATE to "Criar pastas",
            FOLDERS_RENAME to "Renomear e mover pastas",
            FOLDERS_DELETE to "Excluir pastas",
        ),
        "Filtros" to listOf(RULES to "Criar, mudar e apagar filtros"),
        "Respostas prontas" to listOf(
            TEMPLATES_OWN to "Criar e mudar as próprias",
            TEMPLATES_ALL to "Mudar e apagar as de todos",
        ),
        "IA" to listOf(AI to "Usar a IA"),
        "Administrar" to listOf(
            MANAGE to "Administrar o projeto (contas, categorias, IA, conector)",
            MEMBERS to "Membros do projeto",
        ),
    )

    /**
     * linkedMapOf keeps insertion order, so iteration yields admin, atendente, leitura, the same
     * keys as PRESETS.
     */
    val PRESET_LABELS = linkedMapOf(
        "admin" to "Administrador",
        "atendente" to "Atendente",
        "leitura" to "Q&A (só leitura)",
    )

    /** Implicações: cada permissão traz junto as que ela exige. */
    private val IMPLIES = mapOf(
        DELETE_FOREVER to listOf(TRASH),
        EMPTY_TRASH to listOf(TRASH),
        EMPTY_FOLDER to listOf(EMPTY_TRASH, TRASH),
        TEMPLATES_ALL to listOf(TEMPLATES_OWN),
    )

    /** Marca uma permissão: o quê ela exige vem junto. */
    fun withImplied(list: Collection<String>): List<String> {
        // Copying into a set removes duplicate entries from the input.
        val out = list.toMutableSet()
        // Expands only one level, so EMPTY_FOLDER has to list TRASH itself. Example:
        // [EMPTY_FOLDER] becomes {EMPTY_FOLDER, EMPTY_TRASH, TRASH}.
        for (p in list) out.addAll(IMPLIES[p] ?: emptyList())
        // Filtering ALL fixes the output order and drops any string that is not in ALL.
        return ALL.filter { it in out }
    }

    /** Desmarca: leva consigo o que depende dela (tirar o trash leva o
     * delete_forever). */
    fun without(list: Collection<String>, perm: String): List<String> {
        val out = list.toMutableSet()
        out.remove(perm)
        // One pass drops every permission whose direct requirements include perm. Example:
        // removing TRASH also drops DELETE_FOREVER, EMPTY_TRASH and EMPTY_FOLDER; removing
        // EMPTY_TRASH drops only EMPTY_FOLDER.
        out.removeAll { (IMPLIES[it] ?: emptyList()).contains(perm) }
        return ALL.filter { it in out }
    }

    /** Papel legado sem grade: admin/atendente/leitura. */
    fun legacy(role: String): Set<String> = when (role) {
        "admin" -> ALL.toSet()
        "atendente" -> setOf(REPLY, ORGANIZE, TRASH, DELETE_FOREVER, AI)
        else -> emptySet()
    }

    /** Predefinição cuja grade bate exata com o conjunto (com implicações);
     * null se nenhuma bate. */
    fun presetOf(list: Collection<String>): String? {
        val s = withImplied(list).toSet()
        // Compares as sets, so order is ignored. Example: [REPLY, ORGANIZE, TRASH, AI] gives
        // "atendente", an empty list gives "leitura", and adding DELETE_FOREVER to the first gives
        // null.
        return PRESETS.entries.firstOrNull { it.value.toSet() == s }?.key
    }
}
