package br.com.pritetec.inbox.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas of the organize help screen, created once and shared between compositions.
 */
internal object ComposableSingletonsOrganizeHelp {
    /** Numbered list of the category steps. */
    @JvmField
    val categoryStepItems: @Composable ColumnScope.() -> Unit = {
        CATEGORY_STEPS.forEachIndexed { i, step ->
            Item("${i + 1}.", null, step)
        }
    }

    /** Bulleted list of what to use for each goal. */
    @JvmField
    val whichItems: @Composable ColumnScope.() -> Unit = {
        WHICH.forEach { (g, desc) ->
            Item("•", g, desc)
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this lambda can be
     * passed there directly. Only text is shown, with no icon.
     */
    @JvmField
    val backLabel: @Composable RowScope.() -> Unit = {
        Text("Voltar")
    }
}
