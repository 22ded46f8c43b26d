/*
 * Exception for template code spans that fail to parse. It only carries a message.
 */
package br.com.pritetec.inbox.editor.script

class TemplateScriptError(message: String) : Exception(message)
