/*
 * Splits a thread list into consecutive runs that share an account, and draws a header row for
 * such a run. accountRuns walks the list once, cutting a run wherever accountId changes, and gives
 * each run a key that is unique across the result. Runs are formed only from adjacent items, so
 * the list's order decides the grouping. The header composable picks a title from the account's
 * project, display name or email, and shows a count passed in by the caller.
 */
package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.api.Account
import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.api.ThreadSummary

fun accountRuns(items: List<ThreadSummary>, grouped: Boolean): List<AccountRun> {
    // With grouping off, or an empty list, a single run keyed "all" with no account holds the
    // whole list.
    if (!grouped || items.isEmpty()) return listOf(AccountRun(null, items, "all"))
    val runs = mutableListOf<AccountRun>()
    val seen = mutableMapOf<Long, Int>()
    var start = 0
    // The loop goes up to items.size inclusive so the final run is closed on the last pass;
    // accounts [1,1,2,1] give keys group-1 (two items), group-2 and group-1-2.
    for (i in 1..items.size) {
        if (i == items.size || items[i].accountId != items[start].accountId) {
            val id = items[start].accountId
            // Repeated runs of the same account get a numbered key so keys stay unique.
            val n = seen.merge(id, 1, Int::plus)!!
            val key = if (n == 1) "group-$id" else "group-$id-$n"
            runs.add(AccountRun(id, items.subList(start, i), key))
            start = i
        }
    }
    return runs
}

const val GROUP_HEADER_ID = Long.MIN_VALUE

/**
 * A null id yields the tag "list-group-null".
 */
fun groupHeaderTag(accountId: Long?): String = "list-group-$accountId"

@Composable
fun AccountGroupHeader(account: Account?, projects: List<Project>, count: Int) {
    val c = MaterialTheme.colorScheme
    val project = account?.projectId?.let { pid -> projects.firstOrNull { it.id == pid } }
    // The title falls back from the project's name to a non-blank display name, then to the email;
    // with no account it is empty.
    val title = project?.name
        ?: account?.displayName?.takeIf { it.isNotBlank() }
        ?: account?.email
        ?: ""
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(groupHeaderTag(account?.id)),
        color = c.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The email appears as a second label only when it is not already the title; weight
            // without fill lets it shrink and ellipsize rather than push the count out.
            if (account != null && account.email != title) {
                Text(
                    text = account.email,
                    style = MaterialTheme.typography.labelMedium,
                    color = c.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
            // The spacer takes the remaining width, pushing the count to the row's end.
            Spacer(Modifier.weight(1f))
            Text(
                text = count.toString(),
                style = MaterialTheme.typography.labelMedium,
                color = c.onSurfaceVariant,
            )
        }
    }
}
