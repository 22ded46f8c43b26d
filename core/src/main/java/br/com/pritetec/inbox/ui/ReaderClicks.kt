package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.html.ConversationAction
import br.com.pritetec.inbox.html.VideoLinks
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.web.WebView

/**
 * Roteamento dos cliques em links do leitor (WebView do JavaFX):
 *  - botão direito → menu (anexo: Abrir no app / Abrir externo / Salvar como…; link web: Ver no
 *    app quando é vídeo, Abrir no navegador, Copiar link);
 *  - clique simples no link de "mais opções" de um anexo → menu; Ctrl+clique num anexo → Abrir externo;
 *  - clique simples num link de vídeo (sem Ctrl) → abre o conteúdo no app;
 *  - outros links web e mailto: → navegador; wes-action://… → executa a ação.
 */
object ReaderClicks {

    /**
     * When onMenu is null, the menu opens as a JavaFX ContextMenu at the mouse's screen position.
     */
    class Targets(
        val onLink: (String) -> Unit,   // abre o link no navegador
        val onAction: (String) -> Unit,   // executa a ação (attachment/viewLink/…)
        // hook opcional: recebe os itens e a posição em vez de abrir o popup
        val onMenu: ((items: List<Pair<String, () -> Unit>>, x: Double, y: Double) -> Unit)?,
    )

    /** Botão direito sempre abre o menu; clique simples segue as regras acima. */
    fun handle(view: WebView, e: MouseEvent, href: String, targets: Targets) {
        val onLink = targets.onLink
        val onAction = targets.onAction
        val onMenu = targets.onMenu
        val web = href.startsWith("http://", true) || href.startsWith("https://", true)
        val attachmentId = ConversationAction.attachmentIdOf(href)
        fun menu() = showMenu(view, e, items(href, onLink, onAction), onMenu)
        when {
            e.button == MouseButton.SECONDARY -> menu()   // botão direito sempre abre o menu
            // Past this point only a single primary click is handled. Double clicks and the middle
            // button do nothing.
            e.button != MouseButton.PRIMARY || e.clickCount != 1 -> Unit
            // The order of these branches matters. The "more options" link opens the menu even
            // with Ctrl held. Ctrl+click on a video link skips the in-app viewer and falls through
            // to the browser.
            ConversationAction.parse(href) is ConversationAction.AttachmentMenu ->
                menu()   // "Mais opções" de um anexo → MENU
            attachmentId != null && e.isControlDown ->   // Ctrl+clique num anexo → abrir externo
                onAction(ConversationAction.openAttachment(attachmentId))
            web && !e.isControlDown && VideoLinks.embed(href) != null ->
                onAction(ConversationAction.viewLink(href))
            web || href.startsWith("mailto:", true) -> onLink(href)
            // Unlike the web and mailto: checks, this prefix is case-sensitive.
            href.startsWith("wes-action://") -> onAction(href)
            else -> Unit
        }
    }

    /** href do <a> sob o ponto (coordenadas divididas pelo zoom da view), via JS no engine —
     * null em clique fora de link ou em falha do script. */
    fun linkAt(view: WebView, x: Double, y: Double): String? {
        // A zoom of zero or less is treated as 1.0. For example, at zoom 2 a click at (200, 100)
        // queries the page at (100, 50).
        val z = view.zoom.takeIf { it > 0 } ?: 1.0
        // Calling elementFromPoint through Document.prototype does not depend on a
        // document.elementFromPoint property the page may have replaced.
        val js = "(function(){var e=Document.prototype.elementFromPoint.call(document,${x / z},${y / z});" +
            "var a=e&&e.closest?e.closest('a[href]'):null;return a?a.href:null})()"
        // Script errors, non-string results and blank hrefs all become null.
        return runCatching { view.engine.executeScript(js) as? String }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun showMenu(view: WebView, e: MouseEvent, items: List<Pair<String, () -> Unit>>,
        onMenu: ((List<Pair<String, () -> Unit>>, Double, Double) -> Unit)?) {
        // With no items, neither the hook nor the popup is invoked.
        if (items.isEmpty()) return
        // The hook receives coordinates relative to the event source. The popup uses screen
        // coordinates.
        if (onMenu != null) { onMenu(items, e.x, e.y); return }   // hook: entrega os itens em vez de abrir o popup
        ContextMenu().apply {
            items.forEach { (label, run) -> this.items.add(MenuItem(label).apply { setOnAction { run() } }) }
        }.show(view, e.screenX, e.screenY)
    }

    internal fun items(href: String, onLink: (String) -> Unit, onAction: (String) -> Unit):
        List<Pair<String, () -> Unit>> {
        val aid = ConversationAction.attachmentIdOf(href)
        // An attachment id takes precedence over the scheme. Such hrefs always get the three
        // attachment entries.
        if (aid != null) return listOf(
            "Abrir no app" to { onAction(ConversationAction.viewAttachment(aid)) },
            "Abrir externo" to { onAction(ConversationAction.openAttachment(aid)) },
            "Salvar como…" to { onAction(ConversationAction.saveAttachment(aid)) },
        )
        if (!href.startsWith("http://", true) && !href.startsWith("https://", true))
            return emptyList()
        return listOfNotNull(
            // vídeo reconhecido: "Ver no app" vem primeiro no menu
            if (VideoLinks.embed(href) != null)
                "Ver no app" to {
                    onAction(ConversationAction.viewLink(href))
                } else null,
            "Abrir no navegador" to { onLink(href) },
            "Copiar link" to {
                Clipboard.getSystemClipboard().setContent(ClipboardContent().apply { putString(href) })
            },
        )
    }
}
