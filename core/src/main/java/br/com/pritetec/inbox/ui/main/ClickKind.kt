/*
 * Four kinds of click; the enum carries no properties or behavior.
 */
package br.com.pritetec.inbox.ui.main

enum class ClickKind { Plain, Toggle, Range, Check }
