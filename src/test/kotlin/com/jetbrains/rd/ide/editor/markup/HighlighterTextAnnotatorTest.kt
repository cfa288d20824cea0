/*
 * Tests two markup helpers. annotateWithTags wraps ranges of a text in tags, and the highlighter
 * extensions read backend properties from a RangeHighlighter's user data and pretty-print
 * highlighters. Ranges are passed in any order: the comparator sorts by start and then by longer
 * end, so an enclosing tag opens before the ones it contains.
 */
package com.jetbrains.rd.ide.editor.markup

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Segment
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.HighlighterModel
import kotlin.test.*
import org.junit.jupiter.api.Test

class HighlighterTextAnnotatorTest {
    /**
     * A range with an optional tag name and extra text; a null tag adds nothing to the output.
     */
    private class R(override val startOffset: Int, override val endOffset: Int, val tag: String?, val extra: String? = null) : Segment

    private fun annotate(text: String, vararg ranges: R) = HighlighterTextAnnotator.annotateWithTags(text, ranges.asList(),
        compareBy<R> { it.startOffset }.thenByDescending { it.endOffset }, { it.tag }, { it.extra })

    @Test
    fun `tags are placed for nested, touching and empty ranges`() {
        // The untagged range (0,6) adds nothing. The empty range at 2 gives a lone "<e x>" with no
        // closing tag. Range c starts where a ends, so it opens only after </a>, and its extra " "
        // leaves the tag as plain <c>.
        assertEquals("<a>a<b>b<e x>c</b>d</a><c>ef</c>",
            annotate("abcdef", R(4, 6, "c", " "), R(2, 2, "e", "x"), R(1, 3, "b"), R(0, 6, null), R(0, 4, "a")))
        // When two ranges share a start or an end, the longer one opens first and closes last.
        assertEquals("<a><b>ab</b>cd</a>", annotate("abcd", R(0, 2, "b"), R(0, 4, "a")))
        assertEquals("<a>ab<b>cd</b></a>", annotate("abcd", R(2, 4, "b"), R(0, 4, "a")))
    }

    @Test
    fun `a highlighter's backend properties and pretty prints come from its user data`() {
        val h = RangeHighlighter(2, 5)
        // With no extended properties set, backendId is null and prettyPrint shows
        // attributeId=null.
        assertNull(h.backendId)
        assertEquals("{\"attributeId=null\"; (2, 5)}", h.prettyPrint())
        h.extendedBackendProperties = ExtendedBackendProperties("hd", 7, HighlighterProperties("KW"))
        assertEquals("hd", h.handler)
        assertEquals(7L, h.backendId)
        assertEquals("{\"attributeId=KW\"; (2, 5)}", h.prettyPrint())
        // A highlighter with a TextAttributesKey prints the key in place of the attribute id.
        val keyed = RangeHighlighter(0, 1, TextAttributesKey("KEY")).apply { extendedBackendProperties = h.extendedBackendProperties }
        assertEquals("{\"attributeKey=KEY\"; (0, 1)}", keyed.prettyPrint())
        // A HighlighterModel prints its id, its attribute id and its range without quotes.
        assertEquals("{id=3; attributeId=KW; (1, 4)}", HighlighterModel(3, HighlighterProperties("KW"), 1, 4).prettyPrint())
    }
}
