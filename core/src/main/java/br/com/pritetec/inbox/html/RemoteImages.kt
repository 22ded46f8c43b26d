package br.com.pritetec.inbox.html

/**
 * Controle das imagens remotas: se está permitido carregar e a coleta das
 * URLs encontradas, para oferecer "carregar imagens".
 *
 * `found` pode ser `null` quando não queremos contabilizar; `offer` então
 * apenas devolve a decisão.
 */
class RemoteImages(private val allowed: Boolean, private val found: MutableSet<String>?) {

	/** Registra [url] (se contabilizando) e devolve a URL a usar: a própria
	 *  (imagem permitida) ou `null` (bloqueada). */
	fun offer(url: String): String? {
		// The URL is recorded even when blocked, so the count includes images that were not
		// loaded.
		found?.add(url)
		// A null result means the caller must drop the image source.
		return if (allowed) url else null
	}

	/** Uma cópia que (não) contabiliza, mantendo a mesma [allowed]. */
	fun counted(count: Boolean) = RemoteImages(allowed, if (count) found else null)
}
