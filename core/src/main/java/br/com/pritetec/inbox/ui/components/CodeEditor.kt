package br.com.pritetec.inbox.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.pritetec.inbox.editor.script.TokenKind
import br.com.pritetec.inbox.ui.theme.LocalDarkTheme

// Arguments: background, gutter, gutter text, plain text, token colors.
private val LightCode = CodePalette(
    Color(0xFFFBFBFD),
    Color(0xFFEFF1F6),
    Color(0xFF8A90A0),
    Color(0xFF1F2330),
    mapOf(
        TokenKind.Tag to Color(0xFF2F6BF2),
        TokenKind.Variable to Color(0xFF8B3CF0),
        TokenKind.Spintax to Color(0xFFB0590E),
        TokenKind.Delimiter to Color(0xFFD1306B),
        TokenKind.Keyword to Color(0xFF0B57A8),
        TokenKind.Builtin to Color(0xFF7A2DBF),
        TokenKind.Text to Color(0xFF167A3A),
        TokenKind.Number to Color(0xFFB0590E),
        TokenKind.Comment to Color(0xFF7D8494)
    )
)

private val DarkCode = CodePalette(
    Color(0xFF151827),
    Color(0xFF1C2033),
    Color(0xFF6B7290),
    Color(0xFFE3E6F0),
    mapOf(
        TokenKind.Tag to Color(0xFF7FA6FF),
        TokenKind.Variable to Color(0xFFC39BFF),
        TokenKind.Spintax to Color(0xFFF2B36B),
        TokenKind.Delimiter to Color(0xFFFF7BA6),
        TokenKind.Keyword to Color(0xFF6CB6FF),
        TokenKind.Builtin to Color(0xFFD7A6FF),
        TokenKind.Text to Color(0xFF7FD69A),
        TokenKind.Number to Color(0xFFF2B36B),
        TokenKind.Comment to Color(0xFF7D849E)
    )
)

/**
 * Scrollable code editor area. It does not wrap long lines (monospace alignment intact), and
 * paints a line-number gutter that tracks the text. [testTag] and [onValueChange] are other names
 * for [tag] and [onChange], as some screens pass them.
 */
@Composable
fun CodeEditor(
    value: String,
    onChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    height: Dp = 360.dp,
    tag: String? = null,
    testTag: String? = tag,
    onValueChange: (String) -> Unit = onChange,
) {
    val onChange = onValueChange
    val tag = testTag
    // Keep the cursor when the caller only gives text (no cursor round-trip).
    var tfv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // An outside text change (reset or injection) puts the cursor at the end; when the text still
    // matches, the local cursor and selection are kept.
    val safe = if (tfv.text == value) tfv else TextFieldValue(value, TextRange(value.length))

    // Every edit is stored locally, but the caller is told only when the text changed, so cursor
    // or selection moves alone never reach it.
    CodeEditor(
        value = safe,
        onChange = { v -> tfv = v; if (v.text != value) onChange(v.text) },
        modifier = modifier,
        height = height,
        tag = tag
    )
}

/**
 * Code editor that emits the full [TextFieldValue] (text + cursor) on every keystroke, so callers
 * that inject text relative to the cursor can preserve where they clicked. [testTag] and
 * [onValueChange] are other names for [tag] and [onChange].
 */
@Composable
fun CodeEditor(
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit = {},
    modifier: Modifier = Modifier,
    height: Dp = 360.dp,
    tag: String? = null,
    testTag: String? = tag,
    onValueChange: (TextFieldValue) -> Unit = onChange,
) {
    val onChange = onValueChange
    val tag = testTag
    val dark = LocalDarkTheme.current
    val palette = if (dark) DarkCode else LightCode
    // The gutter and editor share this style, and the fixed lineHeight keeps each line number
    // level with its code line.
    val codeStyle = TextStyle(
        color = palette.plain,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 19.sp
    )
    // Keyed on palette so a theme switch rebuilds it with the new colors.
    val transformation = remember(palette) { HighlightTransformation(palette) }
    // Counting newlines plus one gives 1 for empty text, and "a\nb\n" gives 3, so a trailing
    // newline gets its own numbered empty line.
    val lineCount = value.text.count { it == '\n' } + 1
    // Pixel width taken from the gutter's measured size; it stays 0 until the first measure, so no
    // gutter strip is painted before then.
    var gutterWidth by remember { mutableIntStateOf(0) }

    // The Surface is transparent so it does not cover the backgrounds painted in drawBehind.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(MaterialTheme.shapes.small)
            // Paint the canvas + gutter backgrounds ourselves — BasicTextField itself paints nothing.
            .drawBehind {
                drawRect(palette.background)
                // The strip spans the full surface height, so the gutter color continues below the
                // last line number.
                drawRect(palette.gutter, size = androidx.compose.ui.geometry.Size(gutterWidth.toFloat(), size.height))
            },
        shape = MaterialTheme.shapes.small,
        color = Color.Transparent,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(
            // The editor and gutter share ONE vertical scroll so the gutter stays aligned when scrolled.
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top
        ) {
            // Line-number gutter — scrolls vertically with the code, never sideways, so it stays put.
            // Its measured width sizes the gutter strip painted behind the surface.
            Text(
                text = (1..lineCount).joinToString("\n"),
                style = codeStyle.copy(color = palette.gutterText, textAlign = TextAlign.End),
                modifier = Modifier
                    .background(palette.gutter)
                    .onSizeChanged { gutterWidth = it.width }
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            )
            // Editor: does not wrap long lines (monospace alignment intact), so it scrolls sideways
            // on its own, independently of the gutter.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    textStyle = codeStyle,
                    cursorBrush = SolidColor(palette.plain),
                    visualTransformation = transformation,
                    modifier = Modifier
                        .defaultMinSize(minWidth = 640.dp)
                        .padding(8.dp)
                        .let { if (tag != null) it.testTag(tag) else it }
                )
            }
        }
    }
}
