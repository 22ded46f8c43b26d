package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon

/**
 * Composable lambdas of the form tab, created once and shared between compositions.
 */
internal object ComposableSingletonsFormTab {
    /** Bolt icon and "Aplica na hora" label shown inside the badge. */
    @JvmField
    val immediateBadgeContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it carries the meaning.
            // Its tint matches the label so both read on the tertiaryContainer surface.
            FaIcon(
                FaGlyph.Bolt,
                null,
                tint = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            // This label uses the same onTertiaryContainer color as the icon. If the surface color
            // in immediateBadge changes, update both colors together.
            Text(
                "Aplica na hora",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
        }
    }

    /** Tertiary-container surface wrapping the badge content. */
    @JvmField
    val immediateBadge: @Composable () -> Unit = {
        Surface(
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.tertiaryContainer,
            content = ComposableSingletonsFormTab.immediateBadgeContent,
        )
    }
}
