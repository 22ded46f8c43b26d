/*
 * Holds Compose-observable selection state for the admin projects UI. Calling open switches the
 * project and registration, and clears the messages left from the previous selection.
 */
package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable selection state for the admin projects UI. */
internal class ProjectsSelection {
    var project by mutableStateOf<Long?>(null)
    var registration by mutableStateOf<Long?>(null)
    var createdEnv by mutableStateOf<Pair<String, String>?>(null)
    var createdWarning by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    fun open(project: Long?, registration: Long? = null) {
        this.project = project
        this.registration = registration
        // These are cleared along with the warning and notice, so one project's creation results
        // never appear under another project.
        this.createdEnv = null
        this.createdWarning = null
        this.notice = null
    }
}
