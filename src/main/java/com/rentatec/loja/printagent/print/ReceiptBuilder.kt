/*
 * Accumulates receipt text in one buffer, fitted to a fixed column width, and build() returns
 * everything appended so far. Each public method appends its text followed by a newline. line and
 * prefixed go through wrap, which breaks text at spaces and cuts words longer than the room left.
 * pair and center fall back to line when their layout does not fit.
 */
package com.rentatec.loja.printagent.print

/**
 * Builder minimal de texto com quebra de linhas para impressao de recibos.
 */
internal class ReceiptBuilder(val width: Int) {
    private val sb = StringBuilder()

    /**
     * command and rawLine append their text unchanged, so text wider than width is not wrapped.
     */
    fun command(value: String) {
        sb.append(value).append('\n')
    }

    fun rawLine(value: String) {
        sb.append(value).append('\n')
    }

    fun center(value: String, centerWidth: Int = width) {
        val text = value.trim()
        if (text.length >= centerWidth) {
            line(text)
            return
        }
        // Integer division rounds the left padding down. For example, width 32 and "TOTAL" (5
        // characters) gives 13 spaces, and no right padding is added.
        val padding = (centerWidth - text.length) / 2
        sb.append(" ".repeat(padding) + text).append('\n')
    }

    fun line(value: String = "") {
        if (value.isBlank()) {
            sb.append('\n')
            return
        }
        wrap(value, prefix = "", nextPrefix = "").forEach { sb.append(it).append('\n') }
    }

    fun prefixed(prefix: String, value: String) {
        wrap(
            text = value,
            prefix = prefix,
            nextPrefix = " ".repeat(prefix.length)
        ).forEach { sb.append(it).append('\n') }
    }

    fun pair(left: String, right: String) {
        val cleanLeft = left.trimEnd()
        val cleanRight = right.trim()
        if (cleanRight.isBlank()) {
            line(cleanLeft)
            return
        }

        // The fit test reserves two separating spaces. For example, width 32 with sides of 20 and
        // 11 characters gives 33, so each side goes on its own line.
        val combined = cleanLeft.length + 2 + cleanRight.length
        if (combined <= width) {
            val spaces = (width - cleanLeft.length - cleanRight.length).coerceAtLeast(1)
            sb.append(cleanLeft + " ".repeat(spaces) + cleanRight).append('\n')
        } else {
            line(cleanLeft)
            line(cleanRight)
        }
    }

    fun separator() {
        sb.append("-".repeat(width)).append('\n')
    }

    fun blank() {
        sb.append('\n')
    }

    fun build(): String = sb.toString()

    /**
     * Collapses whitespace runs to single spaces, then fills lines greedily. The first line starts
     * with prefix and later lines with nextPrefix, so continuations line up under the value.
     */
    private fun wrap(text: String, prefix: String, nextPrefix: String): List<String> {
        val normalized = text.trim().replace(Regex("\\s+"), " ")
        if (normalized.isEmpty()) {
            // Blank text yields only the trimmed prefix; prefixed("Obs: ", " ") emits "Obs:".
            return listOf(prefix.trimEnd())
        }

        val words = normalized.split(' ')
        val lines = mutableListOf<String>()
        var currentPrefix = prefix
        var maxWidth = (width - currentPrefix.length).coerceAtLeast(1)
        var lineBuffer = currentPrefix

        for (word in words) {
            // A word wider than the room left at the start of a line is cut into maxWidth pieces.
            // Each later piece gets nextPrefix and is cut to the width left after it.
            if (word.length > maxWidth && lineBuffer == currentPrefix) {
                splitLongWord(word, maxWidth).forEachIndexed { index, chunk ->
                    if (index == 0) {
                        lines += currentPrefix + chunk
                    } else {
                        lines += nextPrefix + chunk.take((width - nextPrefix.length).coerceAtLeast(1))
                    }
                }
                currentPrefix = nextPrefix
                maxWidth = (width - currentPrefix.length).coerceAtLeast(1)
                lineBuffer = currentPrefix
                continue
            }

            val candidate = if (lineBuffer == currentPrefix) {
                lineBuffer + word
            } else {
                lineBuffer + " " + word
            }

            if (candidate.length <= width) {
                lineBuffer = candidate
            } else {
                // When the candidate overflows, the current line is emitted and the word opens a
                // continuation line. If even that is too wide, the word is split, all but the last
                // chunk are emitted, and the last chunk keeps collecting words.
                lines += lineBuffer
                currentPrefix = nextPrefix
                maxWidth = (width - currentPrefix.length).coerceAtLeast(1)
                lineBuffer = currentPrefix + word
                if (lineBuffer.length > width) {
                    val chunks = splitLongWord(word, maxWidth)
                    lineBuffer = currentPrefix + chunks.first()
                    chunks.drop(1).forEach { chunk ->
                        lines += lineBuffer
                        lineBuffer = currentPrefix + chunk
                    }
                }
            }
        }

        // A buffer holding only nextPrefix spaces, as left after splitting a long word, is not
        // emitted.
        if (lineBuffer.isNotBlank()) {
            lines += lineBuffer
        }
        return lines
    }

    private fun splitLongWord(word: String, chunkSize: Int): List<String> {
        // chunked rejects a non-positive size, so the word is returned whole instead.
        if (chunkSize <= 0) return listOf(word)
        return word.chunked(chunkSize)
    }
}
