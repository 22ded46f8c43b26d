@file:JvmName("TemplateBodyStateKt")

package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.ui.composer.DocumentEditor

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

/** Suspends until the editor delivers its current HTML. */
suspend fun DocumentEditor.readNow(): String =
	suspendCancellableCoroutine { continuation ->
		read { html ->
			continuation.resume(html)
		}
	}
