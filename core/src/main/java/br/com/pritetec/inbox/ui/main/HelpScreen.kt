package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.Platform
import br.com.pritetec.inbox.currentPlatform
import br.com.pritetec.inbox.agentui.SubTabRequest
import br.com.pritetec.inbox.shortcuts.LocalShortcutMap
import br.com.pritetec.inbox.shortcuts.ShortcutAction
import br.com.pritetec.inbox.shortcuts.ShortcutGroup
import br.com.pritetec.inbox.shortcuts.shortcutOf
import br.com.pritetec.inbox.ui.admin.OrganizeHelp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon
import br.com.pritetec.inbox.ui.components.InfoText
import br.com.pritetec.inbox.ui.components.LocalNarrowWindow
import br.com.pritetec.inbox.ui.components.MasterDetail
import br.com.pritetec.inbox.ui.components.ScrollArea
import br.com.pritetec.inbox.ui.components.Sections
import br.com.pritetec.inbox.ui.components.ListHeading
import br.com.pritetec.inbox.ui.components.NavItem
import br.com.pritetec.inbox.ui.components.PageHeader
import br.com.pritetec.inbox.ui.components.SectionCard

/** Tela de Ajuda: menu de assuntos (painel da esquerda) e detalhe do assunto (direita). */
internal const val HELP_SCREEN_TAG = "help-screen"

/** Tag do item de assunto no menu — um por [HelpTopic], para o teste de UI. */
internal fun helpTopicTag(name: String): String = "help-topic-$name"

@Composable
internal fun HelpScreen(vm: MainViewModel) {
    // Assunto aberto — persistido (sobrevive a recriação).
    var topic by rememberSaveable { mutableStateOf(HelpTopic.Start) }
    // Android counts as touch. This hides keyboard-only content in the menu and in the detail.
    val touch = currentPlatform() == Platform.Android
    // "{tecla}" no texto vira o atalho vigente — ajuda e mapa mostram o mesmo.
    val keys = LocalShortcutMap.current
    Column(Modifier.testTag(HELP_SCREEN_TAG)) {
        MasterDetail(
            detailKey = topic,
            list = {
                ListHeading("Ajuda")
                ScrollArea(Modifier.weight(1f)) {
                    // On Android the Shortcuts topic is left out of the menu, matching the
                    // keyboard sections dropped in HelpDetail.
                    HelpTopic.entries.filterNot { touch && it == HelpTopic.Shortcuts }
                        .forEach { t ->
                        Column(Modifier.testTag(helpTopicTag(t.name))) {
                            // The menu subtitle goes through HelpText.keys like the page header,
                            // so "{tecla}" shows the same current shortcut in both.
                            val detail = HelpText.keys(HelpText.detail(t, touch), keys)
                            NavItem(t.title, t == topic, { topic = t }, t.icon, detail)
                        }
                    }
                }
            },
        ) { HelpDetail(vm, topic) { topic = it } }
    }
}

/** Detalhe do assunto selecionado; [go] muda o assunto (link "voltar"). */
@Composable
private fun HelpDetail(vm: MainViewModel, topic: HelpTopic, go: (HelpTopic) -> Unit) {
    // Rotinas têm guia dedicado.
    if (topic == HelpTopic.Organize) { OrganizeHelp { go(HelpTopic.Start) }; return }
    // Atalhos: gerados do mapa vigente (customização reflete aqui) + ação "Configurar".
    if (topic == HelpTopic.Shortcuts) { ShortcutsHelp(vm); return }
    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        val keys = LocalShortcutMap.current
        val touch = currentPlatform() == Platform.Android
        // Same substitution as the menu entry, so header and menu subtitle stay identical.
        PageHeader(topic.title, HelpText.keys(HelpText.detail(topic, touch), keys), topic.icon)
        // No Android as seções de teclado ficam de fora.
        HelpText.of(topic, touch).filterNot { touch && it.first.startsWith("Teclado") }
            .forEach { (title, lines) ->
            SectionCard(title) { lines.forEach { HelpLine(HelpText.keys(it, keys)) } }
        }
        // Comes after the sections and renders nothing for most topics.
        HelpActions(vm, topic)
    }
}

/** Largura máxima (caracteres) pra algo ser tratado como TECLA num cabeçalho
 * "TECLA — descrição". Teclas curtas ("Ctrl+S", "Esc", "Alt + S") cabem; prosa
 * longa não ("Negrito: Ctrl+B / Cmd+B...") — que tem o separador mas vira texto
 * comum, não caixa de tecla. */
private const val MAX_KEY_CHARS = 40

/** Linha de ajuda cortada em ` — `: quando o trecho antes do travessão é uma
 * TECLA curta ("Ctrl+S", "Alt + S"), renderiza como `KeyCap` legível (mono) com
 * a descrição ao lado; senão, texto comum. Largura: coluna em janela estreita,
 * chip à esquerda + texto ao lado em janela larga. */
@Composable
private fun HelpLine(line: String) {
    // Only the first " — " splits the line (limit 2), so dashes inside the description stay in
    // parts[1]. A line with no separator gives one part.
    val parts = line.split(" — ", limit = 2)
    // Plain text when there is no separator or the leading part is over MAX_KEY_CHARS. For
    // example, "Ctrl+S — salvar" gives a 6-char key, which is shown as a KeyCap.
    if (parts.size == 1 || parts[0].length > MAX_KEY_CHARS) { InfoText(line); return }
    // In a narrow window the chip sits above the description instead of beside it.
    if (LocalNarrowWindow.current) {
        // Janela estreita: chip EM CIMA, descrição embaixo — na lateral a descrição
        // esprema em pedacinhos.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Both parts exist here because single-part lines already returned above.
            KeyCap(parts[0]); Text(parts[1], style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            KeyCap(parts[0])
            // weight(1f) gives the description the rest of the row so it wraps while the chip
            // keeps its own width.
            Text(parts[1], Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun KeyCap(text: String) {
    Surface(shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun HelpActions(vm: MainViewModel, topic: HelpTopic) {
    val action = when (topic) {
        HelpTopic.Templates -> "Abrir a ajuda das respostas prontas" to {
            vm.openTool(ToolKind.TemplateHelp)
        }
        HelpTopic.Agents -> "Abrir Agentes de IA" to {
            // Deep-link: abre Conta na sub-aba Agentes.
            vm.app.agentScreen.subTab.value = SubTabRequest("minha-conta", 0, "agentes")
            vm.openTool(ToolKind.MyAccount)
        }
        HelpTopic.Folders -> "Aparência e tamanho das colunas" to {
            vm.openTool(ToolKind.Appearance)
        }
        else -> return
    }
    FilledTonalButton(onClick = action.second) {
        FaIcon(FaGlyph.ArrowUpRightFromSquare, null, Modifier.padding(end = 8.dp))
        Text(action.first)
    }
}

/** Painel de Atalhos de teclado da Ajuda: grupos do mapa vigente (customização
 * reflete), fixos da edição de texto e o botão "Configurar atalhos". */
@Composable
private fun ShortcutsHelp(vm: MainViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(Sections.gap)) {
        PageHeader(HelpTopic.Shortcuts.title,
            "Os atalhos valem de qualquer área da janela, inclusive com o foco na leitura",
            FaGlyph.Keyboard)
        ShortcutGroup.entries.forEach { g ->
            SectionCard(g.label) {
                ShortcutAction.entries.filter { it.group == g }.forEach { a ->
                    val s = shortcutOf(a)
                    // Actions with no shortcut assigned (null) are skipped. A group whose actions
                    // all lack one still shows an empty card.
                    if (s != null) HelpLine("$s — ${a.label}")
                }
            }
        }
        // Fixos do bloco editor — não configuráveis, mostrados por inteiro.
        SectionCard("Edição de texto (fixas, sem configuração)") {
            // Editor lines go through HelpLine too, so each needs " — " to get a chip. "Ctrl+C /
            // Ctrl+X / Ctrl+V" is 24 chars, under the 40 limit.
            EDITOR_KEYS.forEach { HelpLine(it) }
        }
        // Abre o painel Atalhos (Config).
        FilledTonalButton(onClick = { vm.openTool(ToolKind.Shortcuts) }) {
            FaIcon(FaGlyph.Gear, null, Modifier.padding(end = 8.dp))
            Text("Configurar atalhos")
        }
    }
}

/** Bloco editor, fixo: as chaves que NÃO vêm do mapa (não configuráveis). */
private val EDITOR_KEYS = listOf(
    "Ctrl+B — negrito",
    "Ctrl+I — itálico",
    "Ctrl+U — sublinhado",
    "Ctrl+K — link (com o cursor no editor)",
    "Ctrl+C / Ctrl+X / Ctrl+V — copiar, recortar e colar (colar imagem também anexa)",
    "Ctrl+Z / Ctrl+Y — desfazer e refazer",
)
