package br.com.pritetec.inbox.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.pritetec.inbox.ui.components.FaGlyph
import br.com.pritetec.inbox.ui.components.FaIcon

// The content of a single editor tab: the selection bar, the icon, the title,
// the optional status dot, the close button and the divider shown on inactive tabs.
@Composable
private fun ContentTabContent(
    selected: Boolean,
    colors: ColorScheme,
    icon: FaGlyph,
    title: String,
    status: String?,
    onClose: () -> Unit,
    closeTag: String,
) {
    Box {
        if (selected) {
            // The 3dp selection bar hugs the top edge, inset 10dp per side, with only its bottom
            // corners rounded.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 10.dp)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(
                        colors.primary,
                        RoundedCornerShape(bottomStart = 3.dp, bottomEnd = 3.dp),
                    ),
            )
        }
        Row(
            Modifier.fillMaxSize().padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon uses the labelLarge font size so it matches the title text.
            FaIcon(
                icon,
                null,
                Modifier.padding(end = 7.dp),
                MaterialTheme.typography.labelLarge.fontSize,
            )
            // weight(1f) gives the title only the width left after the icon, dot and close button,
            // so a long title ellipsizes on one line instead of pushing the close button out of
            // the tab.
            Text(
                title,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (status != null) TabStatusDot(status)
            CloseButton(onClose, closeTag)
        }
        // Inactive tabs get a 1dp by 18dp divider at the right edge. It is drawn after the Row, so
        // it sits above the row content.
        if (!selected) {
            Box(
                Modifier.align(Alignment.CenterEnd).width(1.dp).height(18.dp)
                    .background(colors.outlineVariant),
            )
        }
    }
}
