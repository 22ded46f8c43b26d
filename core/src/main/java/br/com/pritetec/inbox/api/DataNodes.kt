package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * ADAPTER — converte o dado do usuário (JSON livre) e as seções sob demanda em nós renderizáveis
 * (seções, grupos, itens, chips, mídia e valores). A META (rótulo, tipo, tom, oculto, sensível) vem
 * de um [DataSchema] por caminho; a FORMA vem do próprio dado. Some o que não é representável
 * (nulo, oculto, vazio) em vez de estourar a tela.
 */
object DataNodes {

    /** Grade de seções a partir do `data` literal + metas do servidor: cada chave de topo vira uma
     * seção; seções sem nós somem. */
    fun sections(data: JsonObject?, meta: Map<String, DataMeta>?): List<DataSection> {
        data ?: return emptyList()
        val schema = TreeSchema(meta ?: emptyMap())
        return data.mapNotNull { (group, value) ->
            val path = listOf(group)
            // A visible, non-sensitive top-level object is flattened: its children become the
            // section's nodes with no group wrapper. A hidden one goes through node(), returns
            // nothing, and the section is dropped; a sensitive one goes through node() as one value.
            val nodes = if (value is JsonObject && schema.meta(path)?.hidden != true &&
                schema.meta(path)?.sensitive != true) {
                children(path, value, schema)
            } else listOfNotNull(node(path, value, schema))
            if (nodes.isEmpty()) null else DataSection(group, label = schema.label(path), nodes = nodes)
        }
    }

    /** Uma seção SOB DEMANDA → seção de nós. Campos que não viram nó somem; sem nenhum, null. */
    fun section(s: ProjectUserSection): DataSection? {
        val nodes = s.fields.mapNotNull(::of)
        if (nodes.isEmpty()) return null
        return DataSection(key = s.label, label = s.label, nodes = nodes)
    }

    /** Um campo SOB DEMANDA → nó. Sensível vira [ValueNode] direto; objeto/lista passa pela mesma
     * regra da árvore; primitivo sem texto some. */
    fun of(f: ProjectField): DataNode? {
        val v = f.value
        // Sensitive wins before the shape check, so a sensitive object or list is not broken into
        // child nodes.
        if (f.sensitive) return ValueNode(f)
        if (v is JsonArray || v is JsonObject) return node(listOf(f.key), v, FieldSchema(f))
        return f.takeIf { it.text() != null }?.let(::ValueNode)
    }

    /** Conveniência pra frontends que montam uma seção JÁ rotulada: um [ProjectField] sintético
     * tipado vira [ValueNode]. Texto nulo ou em branco não gera nó. */
    fun value(key: String, label: String, text: String?, type: String = "text",
              tone: String? = null): DataNode? =
        text?.takeIf { it.isNotBlank() }
            ?.let { ValueNode(ProjectField(key, label, type, JsonPrimitive(it), tone = tone)) }

    /** Um campo tipado com colunas criadas pelo agente (mesma regra de tabela do auto-derivado). */
    private class FieldSchema(private val f: ProjectField) : DataSchema {
        override fun label(path: List<String>) = when (path.size) {
            1 -> f.label
            2 -> ProjectValue.label(path[1], f.columns)
            else -> ProjectValue.label(path.last(), null)
        }
        override fun meta(path: List<String>) =
            if (path.size == 1) DataMeta(type = f.type, tone = f.tone, currency = f.currency, itemTitle = f.itemTitle) else null
        // Na raiz do campo, as colunas declaradas definem as chaves (na ordem delas); sem colunas,
        // valem as chaves do próprio dado.
        override fun keys(path: List<String>, obj: JsonObject): List<String> =
            (if (path.size == 1) f.columns?.keys?.toList()?.takeIf { it.isNotEmpty() } else null)
                ?: obj.keys.toList()
    }

    /** A árvore do servidor: rótulo e meta vêm de [UserDataTree] pelo caminho do dado. */
    private class TreeSchema(private val meta: Map<String, DataMeta>) : DataSchema {
        override fun label(path: List<String>) = UserDataTree.label(path, meta)
        override fun meta(path: List<String>) = UserDataTree.meta(path, meta)
    }

    /** Converte UM nó do dado. [path] = caminho desde o root; [schema] fornece rótulo e meta.
     * Oculto ou nulo some. */
    private fun node(path: List<String>, value: JsonElement?, schema: DataSchema): DataNode? {
        val info = schema.meta(path)
        // Hidden is checked first, so hiding a path removes its whole subtree.
        if (info?.hidden == true || value == null || value is JsonNull) return null
        val key = path.joinToString(".")
        val label = schema.label(path)
        return when {
            // Sensitive is checked before the value's shape, so a sensitive object or list stays
            // one opaque value and its contents are never expanded.
            info?.sensitive == true -> ValueNode(field(key, label, value, info))
            value is JsonObject -> {
                val nodes = children(path, value, schema)
                if (nodes.isEmpty()) null else GroupNode(key, label, nodes)
            }
            // One object is enough to treat the array as items. Primitive entries mixed in are
            // then dropped by the object filter in items().
            value is JsonArray && value.any { it is JsonObject } -> items(path, key, label, value, schema)
            value is JsonArray -> textList(key, label, value, info?.type) // primitivos: chips ou mídia
            else -> field(key, label, value, info).takeIf { it.text() != null }?.let(::ValueNode)
        }
    }

    /** Lista de primitivos: CHIPS por padrão; com `type` de mídia, só as URLs viram um nó de mídia. */
    private fun textList(key: String, label: String, list: JsonArray, type: String?): DataNode? {
        val values = list.mapNotNull(ProjectValue::inline)
        if (type != null && type in FieldMedia.TYPES)
            // With a media type, non-URL values are dropped. If none remain there is no fallback
            // to chips.
            return values.filter(FieldMedia::isUrl).takeIf { it.isNotEmpty() }?.let { MediaNode(key, label, type, it) }
        return values.takeIf { it.isNotEmpty() }?.let { ChipsNode(key, label, it) }
    }

    /** Filhos de um nó-objeto, na ordem de [DataSchema.keys], pulando [skip]. */
    private fun children(path: List<String>, obj: JsonObject, schema: DataSchema, skip: String? = null): List<DataNode> =
        schema.keys(path, obj).mapNotNull { k -> if (k == skip) null else node(path + k, obj[k], schema) }

    /** Lista de objetos = ITENS rotulados, cada um preservando os filhos compostos. Título = `itemTitle`
     * da meta; sem ele, a primeira de [TITLE_KEYS] presente em algum item. A chave do título não se
     * repete entre os filhos. */
    private fun items(path: List<String>, key: String, label: String, list: JsonArray, schema: DataSchema): DataNode? {
        val objs = list.filterIsInstance<JsonObject>()
        val titleKey = schema.meta(path)?.itemTitle
            ?: TITLE_KEYS.firstOrNull { k -> objs.any { it[k] != null } }
        val items = objs.mapIndexedNotNull { i, o ->
            val title = titleKey?.let { ProjectValue.inline(o[it]) }
            // The title key is skipped only when a title was resolved. If its value is not
            // inline-renderable, the key still shows among the children.
            val nodes = children(path, o, schema, skip = titleKey.takeIf { title != null })
            // i counts objects only, so ids look like "a.b-0", "a.b-1". A dropped item still uses
            // up its index, which leaves gaps.
            if (title == null && nodes.isEmpty()) null else DataItem(key = "$key-$i", title = title, children = nodes)
        }
        return items.takeIf { it.isNotEmpty() }?.let { ItemsNode(key, label, it) }
    }

    /** Meta → [ProjectField] (label, type, tone, currency, sensitive). Campo sem meta deriva o tipo
     * do próprio dado. */
    private fun field(key: String, label: String, value: JsonElement, info: DataMeta?) = ProjectField(
        key = key,
        label = label,
        type = info?.type ?: inferredType(value),
        value = value,
        sensitive = info?.sensitive ?: false,
        tone = info?.tone,
        currency = info?.currency,
    )

    /** Sem `type` declarado, derive do dado: booleano, URL, data/hora e data literais; lista/objeto
     * pela forma; o resto é texto. */
    internal fun inferredType(e: JsonElement): String {
        val p = e as? JsonPrimitive ?: return if (e is JsonArray) "list" else "object"
        val content = p.content
        return when {
            p.booleanOrNull != null -> "boolean"
            // Numbers and other unquoted primitives render as plain text.
            !p.isString -> "text"
            FieldMedia.isUrl(content) -> "url"
            // Datetime is tested first. A bare year-month-day fails this pattern and falls through
            // to "date".
            content.matches(Regex("""\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}.*""")) -> "datetime"
            content.matches(Regex("""\d{4}-\d{2}-\d{2}""")) -> "date"
            else -> "text"
        }
    }

    /** Chaves candidatas a título de item, na ordem: a 1ª que aparece em algum item vira o título
     * quando a meta não declara `itemTitle`. */
    private val TITLE_KEYS = listOf("title", "name", "titulo", "nome", "label")
}
