/*
 * Three-valued state, All, Some or None, giving more than a plain on/off flag.
 */
package br.com.pritetec.inbox.ui.labels

enum class LabelState { All, Some, None }
