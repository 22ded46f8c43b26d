package br.com.pritetec.inbox.ui.composer

/**
 * The formatting surface of whatever currently holds the selection. [supports] tells the
 * toolbar which actions to show.
 */
interface FormatTarget {
    /** The formatting this target can apply. */
    val supports: Set<FormatCommand>

    /** Whether the target currently holds a selection. */
    val hasSelection: Boolean

    /** Applies [command] to the selection. */
    fun format(command: FormatCommand)

    /** Whether the selection currently carries [command]. */
    fun isActive(command: FormatCommand): Boolean = false

    /** Adds a link to [url] with the given [label]. */
    fun addLink(url: String, label: String = ""): Boolean

    /** Applies a foreground [hex] color to the selection. */
    fun setColor(hex: String) {}
}
