/*
 * Read-only holder of the folder, label and category lists offered for a rule, plus the hasProject
 * flag.
 */
package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.api.Category
import br.com.pritetec.inbox.api.Folder
import br.com.pritetec.inbox.api.MailLabel

class RuleChoices(
    val folders: List<Folder>,
    val labels: List<MailLabel>,
    val categories: List<Category>,
    val hasProject: Boolean,
)
