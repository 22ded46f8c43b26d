/*
 * Thrown at the deadline; ScriptSession.guarded turns it into TemplateScriptError.
 */
package br.com.pritetec.inbox.editor.script

internal class ScriptTimeout : Error()
