/*
 * Renders a data section as an expandable card whose body is a recursive tree of data nodes.
 * DataSectionCard hands the section's nodes to DataNodeList. DataNodeList splits them into runs:
 * consecutive simple nodes share one PropertyGrid, while each group or items node gets its own
 * block. GroupBlock and ItemCard call DataNodeList again for their children, so nesting depth
 * follows the data. Section and item open flags are saved across recreation, but the items "show
 * all" flag is not.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable

import br.com.pritetec.inbox.api.ChipsNode
import br.com.pritetec.inbox.api.DataItem
import br.com.pritetec.inbox.api.DataNode
import br.com.pritetec.inbox.api.DataSection
import br.com.pritetec.inbox.api.GroupNode
import br.com.pritetec.inbox.api.ItemsNode
import br.com.pritetec.inbox.api.MediaNode
import br.com.pritetec.inbox.api.ProjectField
import br.com.pritetec.inbox.api.ProjectFieldFormat
import br.com.pritetec.inbox.api.ValueNode
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.SectionCard

/**
 * Joined with a group or item key to build its test tag; for example, key "addr" gives
 * "field-item-addr".
 */
const val FIELD_ITEM_TAG_PREFIX = "field-item-"

@Composable
fun DataSectionCard(section: DataSection) {
    // Keyed on section.key so a different section starts open instead of inheriting the previous
    // one's flag.
    var open by rememberSaveable(section.key) { mutableStateOf(true) }
    // A count is shown only when the section holds exactly one ItemsNode; one such node with 3
    // items gives "3 itens", while two nodes of any kind give null and no count.
    val repeating = (section.nodes.singleOrNull() as? ItemsNode)?.items?.size
    SectionCard(
        title = section.label,
        countText = repeating?.let { if (it == 1) "1 item" else "$it itens" },
        expandable = true,
        expanded = open,
        onToggle = { open = !open },
    ) {
        // Passing the section label as hideLabel keeps a group or items block with the same title
        // from repeating the card heading.
        DataNodeList(section.nodes, insideItem = false, hideLabel = section.label)
    }
}

/** Lista de nós: funde nós simples consecutivos numa grade. Um grupo ou
 *  bloco de itens cujo título é igual a [hideLabel] não repete o título. */
@Composable
fun DataNodeList(nodes: List<DataNode>, insideItem: Boolean, hideLabel: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The first node of a run decides its rendering, because runs hold either one structural
        // node or only simple nodes.
        for (run in nodes.simpleRuns()) {
            when (val n = run.first()) {
                is GroupNode -> GroupBlock(n, insideItem, showLabel = n.label != hideLabel)
                is ItemsNode -> ItemsBlock(n, insideItem, showLabel = n.label != hideLabel)
                else -> PropertyGrid(run)
            }
        }
    }
}

/** Agrupa nós simples consecutivos (valor, chips, mídia) numa única lista. */
private fun List<DataNode>.simpleRuns(): List<List<DataNode>> {
    val runs = mutableListOf<MutableList<DataNode>>()
    for (node in this) {
        val isSimple = node is ValueNode || node is ChipsNode || node is MediaNode
        val last = runs.lastOrNull()
        // A simple node joins the previous run only if that run began with a simple node, so a
        // group or items node is always alone. For example, [Value, Value, Group, Chips] becomes
        // [[Value, Value], [Group], [Chips]].
        if (isSimple && last != null && (last.first() is ValueNode || last.first() is ChipsNode || last.first() is MediaNode)) {
            last.add(node)
        } else {
            runs.add(mutableListOf(node))
        }
    }
    return runs
}

@Composable
private fun GroupBlock(group: GroupNode, insideItem: Boolean, showLabel: Boolean) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Sections.itemShape)
            .background(scheme.surfaceContainerLow)
            .padding(12.dp)
            .testTag(FIELD_ITEM_TAG_PREFIX + group.key),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showLabel) BlockTitle(group.label)
        // No hideLabel is passed here, so nested blocks show their titles even when they match
        // this group's title.
        DataNodeList(group.children, insideItem)
    }
}

@Composable
private fun BlockTitle(label: String, count: Int? = null) {
    Text(
        text = if (count != null && count > 1) "$label · $count" else label,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

private const val ITEMS_PREVIEW = 5

@Composable
private fun ItemsBlock(items: ItemsNode, insideItem: Boolean, showLabel: Boolean) {
    // Uses plain remember, so the expanded flag resets after recreation, unlike the saveable item
    // flags.
    var expanded by remember(items.key) { mutableStateOf(false) }
    // take on a list shorter than ITEMS_PREVIEW returns the whole list.
    val shown = if (expanded) items.items else items.items.take(ITEMS_PREVIEW)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showLabel) BlockTitle(items.label, items.items.size)
        // Top-level items start open, while items nested inside another item start closed.
        for (item in shown) ItemCard(item, startOpen = !insideItem)
        // The toggle appears only with more than five items, so exactly five items show no button.
        if (items.items.size > ITEMS_PREVIEW) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Mostrar menos" else "Mostrar todos (${items.items.size})")
            }
        }
    }
}

@Composable
private fun ItemCard(item: DataItem, startOpen: Boolean) {
    // Keyed by item.key, so each item keeps its own open flag even when the list changes order.
    var open by rememberSaveable(item.key) { mutableStateOf(startOpen) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Sections.itemShape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, Sections.itemShape)
            .testTag(FIELD_ITEM_TAG_PREFIX + item.key),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            FaIcon(
                if (open) FaGlyph.ChevronDown else FaGlyph.ChevronRight,
                contentDescription = if (open) "Recolher" else "Abrir",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(modifier = Modifier.weight(1f)) {
                SelectionContainer {
                    Text(
                        text = item.title ?: "Item",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The summary is built only while the item is closed, since the open body already
                // shows the values.
                if (!open) {
                    val summary = summary(item)
                    if (summary.isNotEmpty()) {
                        Text(
                            text = summary,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // An open item with no children shows only its header row.
        if (open && item.children.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
            ) {
                DataNodeList(item.children, insideItem = true)
            }
        }
    }
}

private const val SUMMARY_VALUES = 3
private const val SUMMARY_MAX_TEXT = 32

/** Resumo do item para a linha fechada: badges primeiro, depois valores curtos não numéricos. */
private fun summary(item: DataItem): String {
    // Only direct ValueNode children feed the summary, and fields marked sensitive are dropped
    // first.
    val fields = item.children.filterIsInstance<ValueNode>().map { it.field }
        .filterNot { it.sensitive }
    val badges = fields.filter { it.type == "badge" }.mapNotNull { it.text() }
    val others = fields
        .filter { it.type != "badge" }
        .mapNotNull { ProjectFieldFormat.display(it) }
        .filter { it.length <= SUMMARY_MAX_TEXT && it != item.title && it.toDoubleOrNull() == null }
    // Duplicates are removed across badges and other values before the first three are taken. For
    // example, badges ["Ativo"] and others ["Ativo", "SP", "Rua A", "Centro"] give "Ativo · SP ·
    // Rua A".
    return (badges + others).distinct().take(SUMMARY_VALUES).joinToString(" · ")
}
