/*
 * Renders one chat message as a Compose column: a header with the sender's nick and local time,
 * then either a deleted placeholder or an optional reply preview, an optional image and a text
 * bubble. Bubble text is cleaned by sanitizeText, and MessageContent cuts it at triple-backtick
 * fences found by extractCodeBlocks. Fenced parts go to CodeBlock and the rest to RichText, which
 * handles tables, headings, quotes, rules and lists line by line and passes each line's inline
 * markup to addInline. Presses go back to the caller only through the onLongPress and onReplyClick
 * callbacks. nickColor and formatTime are pure helpers for the header.
 */
package app.weldario.chat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.weldario.chat.data.ChatMessage
import app.weldario.chat.ui.theme.EchoTheme
import app.weldario.chat.ui.theme.EchoThemeColors

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale

/**
 * quoted is the message that msg.replyTo points at, looked up by the caller, and only its text is
 * read; own messages hug the end edge and others the start edge.
 */
@Composable
fun MessageBubble(
    msg: ChatMessage,
    selfNick: String,
    onLongPress: (ChatMessage) -> Unit,
    onReplyClick: (ChatMessage) -> Unit,
    modifier: Modifier = Modifier,
    quoted: ChatMessage? = null,
) {
    val theme = EchoTheme.current
    val isSelfMsg = msg.isSelf
    // Shared cap: the bubble is limited to 300dp, and MessageContent gets 300 - 24 = 276dp, which
    // removes the 12dp horizontal padding on both sides of the bubble.
    val maxBubbleWidth = 300.dp

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalAlignment = if (isSelfMsg) Alignment.End else Alignment.Start,
    ) {
        // ── Nick + time (message header) ──
        if (msg.nick != "" && msg.nick != "") {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 2.dp),
            ) {
                // Only other people's nicks are shown, coloured per nick and cut with an ellipsis
                // past 140dp; own messages put the time first and an accent label after it
                // instead.
                if (!isSelfMsg) {
                    Text(
                        text = msg.nick,
                        color = nickColor(msg.nick, theme),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 140.dp),
                    )
                    Text(
                        text = " ${formatTime(msg.createdAt)}",
                        color = theme.textSub,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                } else {
                    Text(
                        text = formatTime(msg.createdAt),
                        color = theme.textSub,
                        fontSize = 10.sp,
                    )
                    Text(
                        text = "",
                        color = theme.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        }

        // ── Deleted state ──
        if (msg.deleted == true) {
            Text(
                text = "",
                color = theme.textSub,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 6.dp),
            )
            // Leaves only the Column lambda, so reply preview, image and text are skipped while
            // the header drawn above stays visible.
            return@Column
        }

        // ── Reply quote preview ──
        msg.replyTo?.let { replyId ->
            ReplyPreview(
                replyId = replyId,
                preview = quoted?.text.orEmpty(),
                colors = theme,
                onClick = { onReplyClick(msg) },
            )
        }

        // ── Image ──
        if (!msg.imageUrl.isNullOrBlank()) {
            // clip comes before background so the placeholder colour, seen until the image loads,
            // gets the rounded corners; a plain click here fires onLongPress, the same action as
            // long-pressing the text bubble.
            AsyncImage(
                model = msg.imageUrl,
                contentDescription = "",
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .widthIn(max = 240.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(theme.other)
                    .clickable { onLongPress(msg) },
            )
        }

        // ── Bubble ──
        if (msg.text.isNotBlank()) {
            val bubbleBg = if (isSelfMsg) theme.self1 else theme.other
            // Own bubbles and any bubble in a dark theme get white text; only other people's
            // bubbles in a light theme get the fixed dark colour.
            val textColor = when {
                isSelfMsg && theme.isDark -> Color.White
                isSelfMsg -> Color.White
                theme.isDark -> Color.White
                else -> Color(0xFF1A1A2E)
            }

            // Modifier order matters: clip first so the gesture area and background follow the
            // rounded shape, and padding last so it sits inside the coloured area; pointerInput is
            // keyed on msg so the detector restarts and captures the current message when the
            // bubble is reused.
            Column(
                modifier = Modifier
                    .widthIn(max = maxBubbleWidth)
                    .clip(MaterialTheme.shapes.large)
                    .pointerInput(msg) { detectTapGestures(onLongPress = { onLongPress(msg) }) }
                    .background(bubbleBg)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                MessageContent(
                    text = msg.text,
                    color = textColor,
                    accent = theme.accent,
                    maxWidth = maxBubbleWidth - 24.dp,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Reply quote preview
// ---------------------------------------------------------------------------
@Composable
private fun ReplyPreview(
    replyId: Long,
    preview: String,
    colors: EchoThemeColors,
    onClick: () -> Unit,
) {
    // Drawn whenever msg.replyTo is set, even with no quoted message, in which case only the id
    // and fixed label appear; the click passes the replying message, not the quoted one, to
    // onReplyClick.
    Row(
        modifier = Modifier
            .padding(bottom = 4.dp)
            .clip(MaterialTheme.shapes.small)
            .background(colors.other.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The id, a fixed label and at most the first 20 characters of the quoted text are joined,
        // then ellipsized to a single line.
        Text(
            text = "" + replyId + " 引用了消息：" + preview.take(20),
            color = colors.textSub,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ---------------------------------------------------------------------------
// Message content – renders text + code blocks, with text sanitization
// ---------------------------------------------------------------------------
fun sanitizeText(text: String): String {
    // Empty input comes back unchanged without allocating a builder.
    if (text.isEmpty()) return text
    // Strip lone surrogates, control chars except newline/tab/carriage return
    val sb = StringBuilder(text.length)
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (Character.isHighSurrogate(c)) {
            if (i + 1 < text.length && Character.isLowSurrogate(text[i + 1])) {
                sb.append(c).append(text[i + 1])
                i += 2
                continue
            }
            i++
            continue
        }
        // A low surrogate reaching here had no high half before it, so it is dropped.
        if (Character.isLowSurrogate(c)) {
            i++
            continue
        }
        // Every other ISO control char, including DEL and the range 0x80 to 0x9F, is removed;
        // newline, tab and carriage return survive so line splitting still works.
        if (c == '\n' || c == '\t' || c == '\r' || !Character.isISOControl(c)) {
            sb.append(c)
        }
        i++
    }
    return sb.toString()
}

/**
 * Scans for fenced blocks in order and without overlap, returning each block's range including
 * both fences, the language word after the opening fence and the code. For "x```kt\nval a\n```y",
 * start is 1, langEnd 6, lang "kt", end 13, code "\nval a\n" and range 1..15, so the search
 * resumes at 16.
 */
private fun extractCodeBlocks(text: String): List<Triple<IntRange, String, String>> {
    val blocks = mutableListOf<Triple<IntRange, String, String>>()
    var i = 0
    val len = text.length
    while (i < len) {
        val start = text.indexOf("```", i)
        if (start < 0) break
        // With no newline after the opening fence the rest of the text becomes the language and
        // the closing search below starts at the end, so the loop stops.
        val langEnd = text.indexOf('\n', start + 3).let { if (it < 0) len else it }
        val lang = text.substring(start + 3, langEnd).trim()
        val end = text.indexOf("```", langEnd)
        // An unclosed fence ends the scan, leaving that fence and everything after it to be shown
        // as ordinary rich text.
        if (end < 0) break
        // Code starts at the newline that ends the language line, so it begins with that line
        // break.
        val code = text.substring(langEnd, end)
        blocks.add(Triple(start..(end + 2), lang, code))
        i = end + 3
    }
    return blocks
}

/**
 * Alternates RichText for the text between blocks and CodeBlock for each fence. The example traced
 * in extractCodeBlocks renders as RichText("x"), CodeBlock("kt", "\nval a\n"), then RichText("y").
 */
@Composable
fun MessageContent(
    text: String,
    color: Color,
    accent: Color,
    maxWidth: Dp,
) {
    val sanitized = sanitizeText(text)
    val blocks = extractCodeBlocks(sanitized)

    if (blocks.isEmpty()) {
        RichText(sanitized, color, accent)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            var cursor = 0
            for ((range, lang, code) in blocks) {
                // Blocks that touch each other or sit at the very start leave no gap, so no empty
                // RichText is emitted.
                if (range.first > cursor) {
                    RichText(sanitized.substring(cursor, range.first), color, accent)
                }
                CodeBlock(lang, code)
                // range.last is the final backtick of the closing fence, so the next gap starts
                // right after it.
                cursor = range.last + 1
            }
            if (cursor < sanitized.length) {
                RichText(sanitized.substring(cursor), color, accent)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Code block
// ---------------------------------------------------------------------------
@Composable
private fun CodeBlock(lang: String, code: String) {
    val theme = EchoTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(Color(0x1A000000)),
    ) {
        // A fence with no language word is labelled "code".
        val label = if (lang.isBlank()) "code" else lang
        Text(
            text = label,
            color = theme.textSub,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        )
        val safeCode = sanitizeText(code.trim(*charArrayOf()))
        // horizontalScroll gives the Text unbounded width, so long code lines scroll sideways
        // instead of wrapping.
        Text(
            text = safeCode,
            color = Color(0xFFE0E0E0),
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .horizontalScroll(rememberScrollState()),
        )
    }
}

// ---------------------------------------------------------------------------
// Rich text – handles bold, italic, inline code, links, tables, headings, quotes
// ---------------------------------------------------------------------------
@Composable
private fun RichText(raw: String, color: Color, accent: Color) {
    // Each branch below consumes one or more source lines and ends with a newline, so the result
    // always ends with a trailing line break and the Text's base colour applies wherever a span
    // sets none.
    val sanitized = sanitizeText(raw)

    val annotated = buildAnnotatedString {
        val lines = sanitized.split("\n")
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val nextLine = lines.getOrNull(i + 1)

            // A line containing a pipe, followed by a separator-like line that has a dash, starts
            // a table; the header row is bold in the accent colour and i += 2 skips the separator.
            if (line.contains("|") && nextLine != null &&
                nextLine.trim().matches(Regex("")) && nextLine.contains("-")) {
                // Markdown table
                appendTableRow(line, color, accent, header = true)
                append("\n")
                i += 2
                // Body rows continue while lines still hold a pipe, stopping at another
                // separator-like line or the end of the text.
                while (i < lines.size && lines.getOrNull(i)?.contains("|") == true) {
                    val row = lines.getOrNull(i) ?: break
                    if (row.trim().matches(Regex(""))) break
                    appendTableRow(row, color, accent, header = false)
                    append("\n")
                    i++
                }
                continue
            }

            // Headings
            if (line.trim().matches(Regex(""))) {
                // Level counts the leading '#' characters and the size shrinks per level with a
                // floor of 14: "#" gives 18sp, "###" 16sp and "######" 13 raised to 14sp.
                val level = line.takeWhile { it == '#' }.length
                val size = (19 - level).coerceAtLeast(14)
                withStyle(SpanStyle(fontSize = size.sp, fontWeight = FontWeight.Bold)) {
                    addInline(line.dropWhile { it == '#' }.trim(), color, accent)
                }
                append("\n")
                i++
                continue
            }

            // Block quote
            if (line.trimStart().startsWith("> ") || line.trimStart() == ">") {
                // Only one '>' and the whitespace around the content are removed, and the quote is
                // drawn italic at 72% of the text colour's alpha.
                val content = line.trimStart().removePrefix(">").trim()
                withStyle(SpanStyle(
                    color = color.copy(alpha = 0.72f),
                    fontStyle = FontStyle.Italic,
                )) {
                    append("")
                    addInline(content, color, accent)
                }
                append("\n")
                i++
                continue
            }

            // Horizontal rule
            if (line.trim().matches(Regex(""))) {
                // A horizontal rule shows up only as a blank line.
                append("\n")
                i++
                continue
            }

            // Unordered list
            val trimmed = line.trimStart()
            // "- " and "* " items lose the two-character marker before their inline formatting is
            // applied.
            if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                val content = trimmed.drop(2)
                append("")
                addInline(content, color, accent)
                append("\n")
                i++
                continue
            }

            // Ordered list
            val orderedRegex = Regex("")
            // Ordered items keep their number text as written and only get inline formatting.
            if (orderedRegex.matches(trimmed)) {
                addInline(trimmed, color, accent)
                append("\n")
                i++
                continue
            }

            // Regular line with inline formatting
            addInline(line, color, accent)
            append("\n")
            i++
        }
    }

    // 14sp is the base size; heading spans override it and table body rows use 13sp.
    Text(annotated, color = color, fontSize = 14.sp, lineHeight = 20.sp)
}

// ---------------------------------------------------------------------------
// Table row
// ---------------------------------------------------------------------------
private fun AnnotatedString.Builder.appendTableRow(
    line: String,
    color: Color,
    accent: Color,
    header: Boolean,
) {
    // Cells are split on pipes, trimmed and joined with two spaces, so columns line up only by
    // text length and are not true columns.
    val cells = line.trim().trim(*charArrayOf()).split("|").map { it.trim() }
    val style = if (header) {
        SpanStyle(fontWeight = FontWeight.Bold, color = accent)
    } else {
        SpanStyle(fontSize = 13.sp)
    }
    withStyle(style) {
        append(cells.joinToString("  "))
    }
}

// ---------------------------------------------------------------------------
// Inline formatting – bold, italic, inline code, links
// ---------------------------------------------------------------------------
private fun AnnotatedString.Builder.addInline(
    text: String,
    color: Color,
    accent: Color,
) {
    // Inputs over 4000 characters skip the regex and are appended plain in 1000-character chunks,
    // with an append between chunks: 4500 characters give five chunks, the last one 500 long.
    if (text.length > 4000) {
        // Pathological – just append plain
        var pos = 0
        while (pos < text.length) {
            val end = minOf(pos + 1000, text.length)
            append(text.substring(pos, end))
            if (end < text.length) append("")
            pos = end
        }
        return
    }

    val pattern = Regex(
        ""
    )
    var cursor = 0
    pattern.findAll(text).forEach { match ->
        if (match.range.first > cursor) {
            append(text.substring(cursor, match.range.first))
        }
        val matchText = match.value
        // Bold is tested before italic because a "**hi**" match also starts and ends with a single
        // "*"; the length checks need at least one character inside, so "**hi**" appends "hi" in
        // bold.
        when {
            matchText.startsWith("**") && matchText.endsWith("**") && matchText.length > 4 -> {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(matchText.substring(2, matchText.length - 2))
                }
            }
            matchText.startsWith("`") && matchText.endsWith("`") && matchText.length > 2 -> {
                withStyle(SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = Color(0x22000000),
                )) {
                    append(matchText.substring(1, matchText.length - 1))
                }
            }
            matchText.startsWith("*") && matchText.endsWith("*") && matchText.length > 2 -> {
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                    append(matchText.substring(1, matchText.length - 1))
                }
            }
            // Only the visible text between the brackets is appended, styled as a link; the target
            // after "](" is dropped and no click handling is attached.
            matchText.startsWith("[") && matchText.contains("](") -> {
                val linkText = matchText.substringAfter("[").substringBefore("]")
                withStyle(SpanStyle(
                    color = accent,
                    textDecoration = TextDecoration.Underline,
                )) {
                    append(linkText)
                }
            }
            else -> append(matchText)
        }
        // Text between matches has already been appended plain above, so moving the cursor past
        // the match keeps every character appended once.
        cursor = match.range.last + 1
    }
    if (cursor < text.length) {
        append(text.substring(cursor))
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------
fun nickColor(nick: String, theme: EchoThemeColors): Color {
    if (nick == "") return Color(0xFF34D399)
    if (nick == "") return Color(0xFFF59E0B)
    if (nick.contains("")) return Color(0xFFF87171)
    // String.hashCode depends only on the characters, so a nick keeps the same palette slot across
    // recompositions and messages.
    val hue = nick.hashCode()
    val colorList = if (theme.isDark) {
        listOf(
            Color(0xFF60A5FA), Color(0xFFF472B6), Color(0xFF34D399), Color(0xFFFBBF24),
            Color(0xFFA78BFA), Color(0xFF2DD4BF), Color(0xFFFB7185), Color(0xFFFCA5A5),
        )
    } else {
        listOf(
            Color(0xFF2563EB), Color(0xFFDB2777), Color(0xFF059669), Color(0xFFD97706),
            Color(0xFF7C3AED), Color(0xFF0D9488), Color(0xFFE11D48), Color(0xFFDC2626),
        )
    }
    // floorMod keeps the index between 0 and 7 for negative hashes: a hash of -3 gives slot 5,
    // where % would give -3 and fail the lookup.
    val index = Math.floorMod(hue, colorList.size)
    return colorList[index]
}

/**
 * Blank input and any parse or format failure both give an empty string, so the header just shows
 * no time.
 */
private fun formatTime(iso: String): String {
    if (iso.isBlank()) return ""
    return try {
        // The ISO text must carry an offset; it is converted to an Instant and then formatted in
        // the device's default time zone and locale, and a new formatter is built on each call.
        val inst = OffsetDateTime.parse(iso).toInstant()
        val sdf = SimpleDateFormat("", Locale.getDefault())
        sdf.format(Date(inst.toEpochMilli()))
    } catch (_: Exception) {
        ""
    }
}
