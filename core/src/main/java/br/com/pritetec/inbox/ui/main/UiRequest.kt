/*
 * Lists the focus and find actions that can be requested of the UI.
 */
package br.com.pritetec.inbox.ui.main

enum class UiRequest { FocusSearch, FindInMessage, FocusFolders, FocusList }
