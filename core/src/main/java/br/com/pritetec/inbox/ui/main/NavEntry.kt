package br.com.pritetec.inbox.ui.main

/**
 * One entry on the navigation back-stack: its [key], an optional
 * [collapseKey], and the action that enters it.
 */
class NavEntry(val key: String, val collapseKey: String?, val enter: () -> Unit)
