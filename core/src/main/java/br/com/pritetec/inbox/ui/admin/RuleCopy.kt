package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.MailRule
import br.com.pritetec.inbox.api.RuleAction
import br.com.pritetec.inbox.api.RuleCondition
import br.com.pritetec.inbox.api.RuleInput
import br.com.pritetec.inbox.api.toInput
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Rótulos e descrições em PT-BR dos campos/operadores/ações do motor de regras.
 */
object RuleCopy {

    /**
     * linkedMapOf keeps insertion order, so pickers list the fields in this order.
     */
    val FIELDS: Map<String, String> = linkedMapOf(
        "from" to "De",
        "to" to "Destinatário (Para, Cc ou Cco)",
        "to_visible" to "Para ou Cc (só os visíveis)",
        "subject" to "Assunto",
        "body" to "Corpo",
        "header" to "Cabeçalho",
        "has_attachment" to "Tem anexo",
        "size" to "Tamanho (KB)",
        "project_verified" to "Veio do formulário do projeto (assinatura conferida)",
        "project_category" to "Categoria do projeto",
        "contact_linked" to "Vinculada a um contato do projeto",
        "has_ticket" to "Tem ticket",
    )

    /** Campos só do projeto. */
    val PROJECT_FIELDS = setOf(
        "project_verified", "project_category", "contact_linked", "has_ticket",
    )

    val OPS = mapOf(
        "contains" to "contém",
        "not_contains" to "não contém",
        "equals" to "é igual a",
        "starts_with" to "começa com",
        "ends_with" to "termina com",
        "domain" to "domínio é",
        "regex" to "expressão regular",
        "exists" to "existe",
        "gt" to "maior que",
        "lt" to "menor que",
        "is" to "é",
        "is_not" to "não é",
    )

    /**
     * Insertion order here is the order shown in the action picker.
     */
    val ACTIONS: Map<String, String> = linkedMapOf(
        "move" to "Mover para a pasta",
        "label" to "Pôr a etiqueta",
        "category" to "Pôr a categoria do projeto",
        "read" to "Marcar como lida",
        "archive" to "Arquivar",
        "trash" to "Mover para a Lixeira",
        "spam" to "Mover para o Spam",
        "not_spam" to "Nunca é spam (volta para a Entrada)",
    )

    /** Ações que exigem um alvo (pasta, etiqueta ou categoria). */
    val TARGET_ACTIONS = setOf("move", "label", "category")

    fun fieldLabel(field: String): String = FIELDS[field] ?: field

    fun opLabel(op: String): String = OPS[op] ?: op

    fun actionLabel(type: String): String = ACTIONS[type] ?: type

    /** Operadores que fazem sentido para cada campo. */
    fun ops(field: String): List<String> = when (field) {
        "size" -> listOf("gt", "lt")
        "project_category" -> listOf("is", "is_not")
        "has_attachment", "project_verified", "contact_linked", "has_ticket" -> listOf("is")
        "header" -> TEXT_OPS + "exists"
        else -> TEXT_OPS
    }

    val TEXT_OPS = listOf("contains", "not_contains", "equals", "starts_with", "ends_with", "domain", "regex")

    /** Tipo de valor que a condição pede — decide o editor na UI. */
    fun kind(c: RuleCondition): RuleValueKind = when {
        // This is checked before the field, so a header condition with "exists" shows no value
        // editor.
        c.op == "exists" -> RuleValueKind.None
        c.field in BOOL_FIELDS -> RuleValueKind.Bool
        c.field == "size" -> RuleValueKind.Number
        c.field == "project_category" -> RuleValueKind.Category
        else -> RuleValueKind.Text
    }

    private val BOOL_FIELDS =
        setOf("has_attachment", "project_verified", "contact_linked", "has_ticket")

    /**
     * Condição nova para o campo dado, com operador e valor default coerentes.
     */
    fun condition(field: String, name: String? = null): RuleCondition {
        // ops() never returns an empty list, so first() is safe. The defaults are "contains" for
        // text, "gt" for size and "is" for category and booleans.
        val op = ops(field).first()
        val value: JsonElement? = when {
            // Boolean fields start as true. Every other kind starts null and counts as incomplete
            // until a value is filled in.
            field in BOOL_FIELDS -> JsonPrimitive(true)
            else -> null
        }
        return RuleCondition(
            field = field,
            op = op,
            value = value,
            name = if (field == "header") name.orEmpty() else null,
        )
    }

    /** Troca o campo preservando o que der: o nome do cabeçalho e o valor, quando segue fazendo sentido no novo editor. */
    fun withField(c: RuleCondition, field: String): RuleCondition {
        val fresh = condition(field, name = c.name)
        // O valor só segue se os dois campos trabalham com o mesmo tipo (texto→texto).
        val keepText = kind(c) == RuleValueKind.Text && kind(fresh) == RuleValueKind.Text
        // The old value carries over only when both the old and new conditions edit text. A header
        // condition using "exists" has kind None, so its null value is not reused. The operator
        // always resets to the new field's first operator.
        return if (keepText) fresh.copy(value = c.value) else fresh
    }

    /** Troca o operador mantendo o valor. */
    fun withOp(c: RuleCondition, op: String): RuleCondition {
        val text = text(c)
        val value: JsonElement? = when {
            op == "exists" -> null
            // domínio é o DOMÍNIO: converte o endereço ("x@dominio") para "dominio"
            op == "domain" && text.contains('@') ->
                JsonPrimitive(text.substringAfterLast('@'))
            else -> c.value
        }
        return c.copy(op = op, value = value)
    }

    /**
     * A missing value, JSON null or a non-primitive value reads as "".
     */
    fun text(c: RuleCondition): String = (c.value as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * A missing or non-boolean value reads as true, matching the default set in condition().
     */
    fun bool(c: RuleCondition): Boolean = (c.value as? JsonPrimitive)?.booleanOrNull ?: true

    /**
     * A decimal such as "1.5" gives null, so the condition stays incomplete.
     */
    fun long(c: RuleCondition): Long? = (c.value as? JsonPrimitive)?.longOrNull

    /** true quando a condição ainda não está pronta para salvar. */
    fun incomplete(c: RuleCondition): Boolean = when (kind(c)) {
        RuleValueKind.Text -> text(c).isBlank()
        // A category condition stores the category id as a number.
        RuleValueKind.Number, RuleValueKind.Category -> long(c) == null
        else -> false
    } || (c.field == "header" && c.name.isNullOrBlank())

    /**
     * A ação recém-criada por "+ Ação": nasce como Mover, ou como Etiqueta
     * quando a regra já tem um Mover. Fica incompleta até o alvo vir.
     */
    fun action(existing: List<br.com.pritetec.inbox.api.RuleAction>): br.com.pritetec.inbox.api.RuleAction {
        // This checks only for an existing move. Every later "+ Ação" after a move creates another
        // label.
        val type = if (existing.any { it.type == "move" }) "label" else "move"
        return br.com.pritetec.inbox.api.RuleAction(type)
    }

    /** Ação ainda sem o alvo que o tipo exige. */
    fun incomplete(a: br.com.pritetec.inbox.api.RuleAction): Boolean = when (a.type) {
        "move" -> a.folderPath.isNullOrBlank()
        "label" -> a.labelId == null
        "category" -> a.categoryId == null
        else -> false
    }

    fun describe(c: RuleCondition, names: RuleNames = RuleNames()): String {
        val field = if (c.field == "header") "Cabeçalho ${c.name.orEmpty()}" else fieldLabel(c.field)
        val value = when (kind(c)) {
            RuleValueKind.Text -> "“${text(c)}”"
            // A missing size shows as "? KB".
            RuleValueKind.Number -> "${long(c)?.toString() ?: "?"} KB"
            // Mostra o nome da categoria, não o id; sem nome conhecido → "?".
            RuleValueKind.Category -> long(c)?.let { names.category(it) } ?: "?"
            // listOfNotNull drops this null, giving for example "Cabeçalho X-Foo existe".
            RuleValueKind.None -> null
            RuleValueKind.Bool -> if (bool(c)) "sim" else "não"
        }
        return listOfNotNull(field, opLabel(c.op), value).joinToString(" ")
    }

    fun describe(a: br.com.pritetec.inbox.api.RuleAction, names: RuleNames = RuleNames()): String = when (a.type) {
        "move" -> "Mover para ${a.folderPath.orEmpty()}"
        "label" -> "Etiqueta ${a.labelId?.let { names.label(it) } ?: "?"}"
        "category" -> "Categoria ${a.categoryId?.let { names.category(it) } ?: "?"}"
        else -> actionLabel(a.type)
    }

    /** Frase única de UMA regra. */
    fun summary(r: br.com.pritetec.inbox.api.MailRule, names: RuleNames = RuleNames()): String {
        // Only "any" joins with "ou". Any other match value joins with "e".
        val join = if (r.match == "any") " ou " else " e "
        val cond = if (r.conditions.isEmpty()) "Todas as mensagens"
        else "Se " + r.conditions.joinToString(join) { describe(it, names) }
        // Exceptions are always joined with " ou ", whatever the match mode is.
        val except = if (r.exceptions.isEmpty()) ""
        else " (exceto se " + r.exceptions.joinToString(" ou ") { describe(it, names) } + ")"
        val acts = r.actions.joinToString(", ") { describe(it, names) }.ifEmpty { "nenhuma ação" }
        // Example output: "Se De contém “x” → Arquivar · para aqui".
        return "$cond$except → $acts" + if (r.stop) " · para aqui" else ""
    }
}

/**
 * Converte a regra em entrada para o servidor, com os campos de texto aparados:
 * nome, valores-texto das condições e exceções, e a pasta das ações.
 */
internal fun MailRule.toTrimmedInput(): RuleInput {
    val i = toInput()
    return i.copy(
        name = i.name.trim(),
        conditions = i.conditions.map { it.trimmed() },
        exceptions = i.exceptions.map { it.trimmed() },
        actions = i.actions.map { it.copy(folderPath = it.folderPath?.trim()) },
    )
}

private fun RuleCondition.trimmed(): RuleCondition {
    val v = value
    // Only string primitives are trimmed. Numbers, booleans and non-primitive values pass through
    // unchanged.
    return if (v is kotlinx.serialization.json.JsonPrimitive && v.isString) {
        copy(value = JsonPrimitive(v.content.trim()))
    } else this
}
