package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.html.MailDocuments
import java.util.Locale
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.input.ScrollEvent
import javafx.scene.web.WebView
import javafx.util.Duration
import javax.swing.SwingUtilities
import kotlin.math.ceil
import org.w3c.dom.Element
import org.w3c.dom.events.Event
import org.w3c.dom.events.EventListener
import org.w3c.dom.events.EventTarget

/**
 * [WebView] endurecido para o conteúdo hostil de um e-mail.
 *
 * O e-mail entra carregado com `loadContent`; o JavaScript nunca roda; janela nova,
 * navegação do próprio documento e diálogos são barrados. O clique é encaminhado ao app
 * ([onLink] para links `http`, `https` e `mailto`; [onAction] para o `wes-action://`), nunca
 * seguido pelo motor.
 *
 * Duas formas de exibir. [fitContent] `true`: a altura é medida e informada em [onHeight], e a roda
 * escapa para o app ([onWheel]). `false`: o leitor ocupa a área inteira e a roda rola por dentro.
 */
class SecureMailWebView(
	/** O endereço clicado, para o app abrir. */
	var onLink: (String) -> Unit,
	/** Altura do conteúdo, medida quando [fitContent] está ligado. */
	var onHeight: (Int) -> Unit = { /* ignorado */ },
	/** Deslocamento da roda repassado para fora quando [fitContent] está ligado. */
	var onWheel: (Double) -> Unit = { /* ignorado */ },
	/** Cresce com o texto (a prévia) ou ocupa a área inteira e rola por dentro (o leitor). */
	val fitContent: Boolean = true,
	/** O `wes-action://` clicado dentro do documento. */
	var onAction: ((String) -> Unit)? = null,
	area: FxArea = FxArea(),
) {
	/** O menu no cursor, com as ações e a posição em tela. */
	var onMenu: ((List<Pair<String, () -> Unit>>, Double, Double) -> Unit)? =
		null

	val webView: WebView = WebView()
	private val engine = webView.engine

	/** Última carga, para ignorar retrabalho ao recompor. */
	private var current: String? = null

	/** O link sob o cursor no último pressionar do mouse. */
	private var pressedLink: String? = null

	/** Posição e blocos abertos a restaurar quando a carga acabar. */
	private var restore: ViewState? = null

	/** Quantas vezes o documento tentou navegar para outro endereço e foi barrado. */
	var blockedNavigations = 0
		private set

	val reveal = LoadReveal(webView)

	// A single listener instance lets removeEventListener match the earlier registration.
	private val clickGuard = EventListener { onClick(it) }

	// Each width change restarts the 120 ms timer, so a burst of resizes gives one measurement.
	private val remeasure = PauseTransition(Duration.millis(120.0)).apply { onFinished = EventHandler { measure() } }

	val javaScriptEnabled: Boolean
		get() = engine.isJavaScriptEnabled

	val location: String?
		get() = engine.location

	init {
		// Throws IllegalStateException when the constructor runs off the JavaFX thread.
		check(Platform.isFxApplicationThread()) { "SecureMailWebView fora do thread do JavaFX" }
		area.install(webView)
		webView.isContextMenuEnabled = false
		engine.isJavaScriptEnabled = false

		// janela nova, confirmação, pergunta e alerta: nada disso é atendido.
		engine.setCreatePopupHandler { null }

		engine.setConfirmHandler { false }

		engine.setPromptHandler { null }

		engine.setOnAlert { }

		// qualquer navegação para fora do conteúdo carregado é trocada pelo aviso de bloqueio.
		val location = engine.locationProperty()
		// loadContent leaves the location empty or "about:blank", so any other value counts as
		// navigation. current is cleared so that load() with the same HTML is not skipped after
		// the notice replaces it. restore is cleared so no saved state is applied to the notice.
		location.addListener { _, _, fresh ->
			if (!fresh.isNullOrEmpty() && fresh != "about:blank") {
				blockedNavigations += 1
				current = null
				restore = null
				// cancelar e recarregar não se faz dentro do próprio evento de navegação.
				Platform.runLater {
					engine.loadWorker.cancel()
					engine.loadContent(BLOCKED_NOTICE, "text/html")
				}
			}
		}
		val state = engine.loadWorker.stateProperty()
		state.addListener { _, _, value ->
			if (value === Worker.State.SUCCEEDED) {
				engine.isJavaScriptEnabled = false
				// Listeners registered on the previous document do not carry over, so the guard is
				// installed again on every completed load.
				installClickGuard()
				val keeping = restore
				if (keeping != null) {
					restore = null
					applyState(keeping)

					// a rolagem é reaplicada pouco depois, quando o layout já assentou.
					PauseTransition(
						Duration.millis(60.0),
					).apply {
						onFinished =
							EventHandler {
								// If dispose() or a blocked navigation has cleared current within
								// these 60 ms, the saved scroll is not applied.
								if (current != null) scrollTop =
									keeping.scrollTop
							}
					}.play()
				}

				// mede de novo mais tarde, porque imagens e estilos podem mudar a altura depois da carga.
				if (fitContent) {
					measure()
					// With the immediate call, the height is measured at 0, 250, 1000 and 3000 ms
					// after the load.
					for (delay in doubleArrayOf(250.0, 1000.0, 3000.0)) {
						PauseTransition(
							Duration.millis(delay),
						).apply { onFinished = EventHandler { measure() } }.play()
					}
				}
			}
			reveal.onState(value)
		}

		FxShortcuts.install(webView)

		// o clique num link é tratado aqui; o motor não recebe o gesto.
		webView.addEventFilter(MouseEvent.ANY) { e ->
			if (e.eventType == MouseEvent.MOUSE_PRESSED) {
				pressedLink = ReaderClicks.linkAt(webView, e.x, e.y)
			}
			// Only gestures that began over a link are intercepted. Every other press, drag and
			// click reaches the engine unchanged.
			val link = pressedLink ?: return@addEventFilter
			when (e.eventType) {
				MouseEvent.MOUSE_PRESSED,
				MouseEvent.MOUSE_RELEASED,
				MouseEvent.DRAG_DETECTED,
				MouseEvent.MOUSE_DRAGGED,
				-> e.consume()
				MouseEvent.MOUSE_CLICKED -> {
					e.consume()
					// Cleared here, so the next gesture needs its own press over a link.
					pressedLink = null
					val action = onAction
					if (action != null) {
						ReaderClicks.handle(webView, e, link, ReaderClicks.Targets(onLink, action, onMenu))
					} else if (e.button == MouseButton.PRIMARY && e.clickCount == 1) {
						openIfAllowed(link)
					}
				}
			}
		}

		if (fitContent) {
			// a largura muda a quebra das linhas, e com ela a altura.
			val width = webView.widthProperty()
			width.addListener { _, old, value ->
				if (old.toDouble() != value.toDouble()) remeasure.playFromStart()
			}

			// a roda vertical vai para quem contém a prévia.
			webView.addEventFilter(
				ScrollEvent.SCROLL,
			) {
				// Ctrl-held and mostly horizontal scrolls are not consumed and stay with the
				// engine.
				if (!it.isControlDown && it.deltaY != 0.0 && kotlin.math.abs(it.deltaY) >= kotlin.math.abs(
						it.deltaX
					)
				) {
					onWheel(-it.deltaY)
					it.consume()
				}
			}
		} else {
			// a roda vertical rola o documento suavemente, compensando o zoom.
			webView.addEventFilter(
				ScrollEvent.SCROLL,
			) {
				if (!it.isControlDown && it.deltaY != 0.0 && kotlin.math.abs(it.deltaY) >= kotlin.math.abs(
						it.deltaX
					)
				) {
					// A deltaY of -40 at zoom 1 scrolls by 100, and at zoom 2 by 50. Zoom is
					// floored at 0.25, so the divisor is never zero.
					smoothWheel.scrollBy(
						-it.deltaY * WHEEL_STEP_MULTIPLIER /
							webView.zoom.coerceAtLeast(MIN_ZOOM)
					)
					it.consume()
				}
			}
			webView.addEventFilter(MouseEvent.MOUSE_PRESSED) {
				// pressionar o mouse interrompe a rolagem em curso.
				smoothWheel.stop()
			}
		}
	}

	internal val finder = DocumentFinder({ engine.document }, { scrollTop = it }) {
		scrollingElement()?.let { num(it, "getClientHeight") } ?: 0.0
	}

	private val smoothWheel =
		SmoothWheelScroll(
				{ scrollTop.toDouble() },
				{ scrollTop = it.toInt() },
				{ maxScrollTop() },
			)

	/** Carrega um e-mail; repetir o mesmo HTML não faz nada. */
	fun load(html: String) {
		// The comparison uses the raw HTML, before escapeAstral.
		if (html == current) return
		current = html
		restore = null
		smoothWheel.stop()
		engine.isJavaScriptEnabled = false
		reveal.hide()
		engine.loadContent(WebViewText.escapeAstral(html), "text/html")
	}

	/** Recarrega mantendo a rolagem e os blocos abertos. */
	fun loadKeepingState(html: String) {
		if (html == current) return
		// sem carga anterior não há documento de onde ler o estado.
		val keep = if (current != null) captureState() else null
		load(html)
		// Set after load(), because load() clears restore.
		restore = keep
	}

	/** Esvazia o leitor. */
	fun dispose() {
		current = null
		restore = null
		remeasure.stop()
		reveal.show()
		engine.loadContent("", "text/html")
	}

	private class ViewState(
						val scrollTop: Int,
						/** A chave é o `id` do `<details>`. */
						val open: Map<String, Boolean>,
		)

	private fun captureState(): ViewState? {
		val doc = engine.document ?: return null
		val open = HashMap<String, Boolean>()
		val details = doc.getElementsByTagName("details")
		for (i in 0 until details.length) {
			val element = details.item(i) as? Element ?: continue
			val id = element.getAttribute("id").orEmpty()
			// só os blocos de mensagem têm o estado guardado.
			if (id.startsWith(BLOCK_PREFIX)) {
				open[id] = element.hasAttribute("open")
			}
		}
		return ViewState(scrollTop, open)
	}

	private fun applyState(it: ViewState) {
		val doc = engine.document ?: return
		for ((name, isOpen) in it.open) {
			val element = doc.getElementById(name)
			if (element != null) {
				if (isOpen && !element.hasAttribute("open")) element.setAttribute("open", "")
				if (!isOpen && element.hasAttribute("open")) element.removeAttribute("open")
			}
		}
		scrollTop = it.scrollTop
	}

	// `scrollingElement` quando o motor o expõe; senão, o `documentElement`.
	private fun scrollingElement(): Any? {
		val doc = engine.document ?: return null
		// Any failure of the reflective call falls back to documentElement.
		val el = runCatching { doc.javaClass.getMethod("getScrollingElement").invoke(doc) }.getOrNull()
		return el ?: doc.documentElement
	}

	private fun maxScrollTop(): Double {
		val el = scrollingElement() ?: return 0.0
		val sh = num(el, "getScrollHeight") ?: 0.0
		val ch = num(el, "getClientHeight") ?: 0.0
		return (sh - ch)
	}

	var scrollTop: Int
		get() {
			val el = scrollingElement() ?: return 0
			return (num(el, "getScrollTop") ?: 0.0).toInt()
		}
		set(value) {
			val el = scrollingElement() ?: return
			// A failed reflective call is swallowed and the scroll stays where it was.
			runCatching {
				el.javaClass
					.getMethod("setScrollTop", Int::class.javaPrimitiveType)
					.invoke(el, value)
			}
		}

	/** Fase de captura, para `click`, `auxclick` e `dblclick`. */
	private fun installClickGuard() {
		val doc = engine.document as? EventTarget ?: return
		for (type in listOf("click", "auxclick", "dblclick")) {
			// remove antes para não registrar o mesmo ouvinte duas vezes.
			doc.removeEventListener(type, clickGuard, true)
			doc.addEventListener(type, clickGuard, true)
		}
	}

	private fun onClick(evt: Event) {
		// sobe do alvo até o `<a>` ou `<area>` que o contém.
		var node = evt.target as? org.w3c.dom.Node
		while (node != null) {
			if (node is Element && node.tagName.lowercase(Locale.ROOT) in setOf("a", "area")) break
			node = node.parentNode
		}
		val link = node as? Element ?: return
		// The default is cancelled for click, auxclick and dblclick alike. Only click goes on to
		// open the link.
		evt.preventDefault()
		evt.stopPropagation()
		if (evt.type != "click") return
		openIfAllowed(link.getAttribute("href")?.trim().orEmpty())
	}

	private fun openIfAllowed(href: String) {
		val action = onAction
		if (listOf("http://", "https://", "mailto:").any { href.startsWith(it, ignoreCase = true) }) {
			onLink(href)
		} else if (action != null && href.startsWith("wes-action://")) {
			action(href)
		}
	}

	/** Mede a altura do documento e a informa em [onHeight]. */
	fun measure() {
		val doc = engine.document ?: return
		val root = doc.documentElement ?: return
		// Without a numeric offsetHeight, nothing is reported.
		val html = num(root, "getOffsetHeight") ?: return
		// reserva espaço para a barra horizontal quando o conteúdo é mais largo que o corpo.
		val body = doc.getElementsByTagName("body").item(0)
		val scrollW = body?.let { num(it, "getScrollWidth") } ?: 0.0
		val clientW = body?.let { num(it, "getClientWidth") } ?: 0.0
		val scrollbar =
			if (scrollW > clientW + 1) 18 else 0
		onHeight(ceil(html).toInt() + scrollbar)
	}

	// Returns null when the method is missing, throws, or returns something other than a Number.
	private fun num(
				node: Any,
				method: String,
		): Double? =
			runCatching { (node.javaClass.getMethod(method).invoke(node) as Number).toDouble() }
				.getOrNull()

	companion object {
		private const val MIN_ZOOM = 0.25
		private const val WHEEL_STEP_MULTIPLIER = 2.5
		private const val BLOCK_PREFIX = "wes-msg-"

		/** Página exibida no lugar de uma navegação barrada. */
		val BLOCKED_NOTICE: String =
			MailDocuments.build(
				null,
				"Este e-mail tentou abrir outra p\u00e1gina sozinho e foi bloqueado pelo WeS Inbox.",
				false,
			).html

		fun toUi(block: () -> Unit) {
			// Runs the block on the Swing event thread, not the JavaFX thread.
			SwingUtilities.invokeLater { block() }
		}
	}
}
