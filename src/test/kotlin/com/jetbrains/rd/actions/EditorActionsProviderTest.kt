/*
 * Tests that EditorActionsProvider turns an editor mouse popup group into a string id and rebuilds
 * an equal event from that id. It also checks that the markup model's status toolbar group maps to
 * a fixed id and back. Each popup case goes through two helpers: idOf builds a popup group from a
 * mouse event at offset 3 in the annotations area and asks for its id, and group parses an id
 * against an action event that carries the shared editor. Ids are colon-separated key=value lists
 * after an editor prefix, while gutter icon ids use their own prefix and parser.
 */
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea.*
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.*
import com.intellij.openapi.editor.markup.GutterIconRenderer
import java.awt.event.MouseEvent
import kotlin.test.*
import org.junit.jupiter.api.Test

class EditorActionsProviderTest {
    private val editor = PlainEditor(DocumentImpl("hello world"))
    private val provider = EditorActionsProvider()
    private val session = ClientAppSession("s")
    private val withEditor = AnActionEvent(mapOf(CommonDataKeys.EDITOR to editor))

    /**
     * The cast is to a nullable type, so an id the provider rejects comes back as null here rather
     * than failing.
     */
    private fun group(id: String) = provider.getAction(id, withEditor, session) as EditorMousePopupActionGroup?

    private fun idOf(inlay: Inlay<*>?, gutter: GutterIconRenderer? = null) = provider.getId(EditorMousePopupActionGroup(
        EditorMouseEvent(editor, MouseEvent(editor.getContentComponent(), 0, 0, 0, 0, 0, 1, true), ANNOTATIONS_AREA, 3,
            LogicalPosition(0, 3), VisualPosition(1, 4), true, null, inlay, gutter)))

    @Test
    fun `a popup group id rebuilds the group, the status toolbar maps both ways`() {
        val inlay = editor.getInlayModel().addInlineElement(3, "r")
        // Every field set in idOf, down to the inlay at offset 3, must come back from the id, so a
        // field dropped by either the writer or the parser fails here.
        val event = group(idOf(inlay)!!)!!.event
        assertSame(editor, event.editor)
        assertEquals(ANNOTATIONS_AREA, event.area)
        assertEquals(3, event.offset)
        assertTrue(event.isOverText)
        assertEquals(LogicalPosition(0, 3), event.logicalPosition)
        assertEquals(VisualPosition(1, 4), event.visualPosition)
        assertSame(inlay, event.inlay)
        // The status group is not a popup group, yet getAction returns that very instance for its
        // fixed id.
        val status = (editor.getMarkupModel() as EditorMarkupModelImpl).statusToolbar!!.actionGroup
        assertEquals("editor:markup-model-group", provider.getId(status))
        assertSame(status, provider.getAction("editor:markup-model-group", withEditor, session))
    }

    @Test
    fun `foreign, gutter, editorless and malformed ids give null`() {
        val ok = "editor:ar=EDITING_AREA:of=2"
        assertNotNull(group(ok))
        // In order: a foreign prefix, a gutter icon id, a missing ar, an unknown area name, and a
        // non-numeric ll or il value appended to an otherwise valid id.
        val bad = listOf("foo:ar=EDITING_AREA", makeGutterIconRendererActionId(GutterActionKind.CLICK, 1), "editor:of=2",
            "editor:ar=NOPE", "$ok:ll=x", "$ok:il=y")
        for (id in bad) assertNull(group(id), id)
        // Without an editor in the event's data no group is built, even from a valid id.
        assertNull(provider.getAction(ok, AnActionEvent(emptyMap()), session))
        assertNull(provider.getId(AnAction()))
        // A mouse event over a gutter icon renderer has no popup id.
        assertNull(idOf(null, object : GutterIconRenderer() {}))
    }

    @Test
    fun `unknown keys are ignored and inlays match by renderer or range-marker id at the offset`() {
        val inlay = editor.getInlayModel().addInlineElement(3, "r")
        val markerId = (inlay as RangeMarkerEx).id
        // The unknown zz key is skipped and may come first, and the il value here is the inlay's
        // range-marker id.
        val event = group("editor:zz=1:ar=LINE_NUMBERS_AREA:of=3:il=$markerId")!!.event
        assertEquals(LINE_NUMBERS_AREA, event.area)
        assertSame(inlay, event.inlay)
        // At offset 4 the same marker id finds no inlay, but the group is still built, with a null
        // inlay.
        assertNull(group("editor:ar=LINE_NUMBERS_AREA:of=4:il=$markerId")!!.event.inlay)
        val rendered = editor.getInlayModel().addInlineElement(3, object : RdInlayRenderer { override val id = -7L })
        val id = idOf(rendered)!!
        // For an RdInlayRenderer the id carries the renderer's own id, here -7, in place of the
        // marker id.
        assertTrue(id.endsWith(":il=-7"), id)
        assertSame(rendered, group(id)!!.event.inlay)
    }

    @Test
    fun `a gutter icon id parses back to its kind and renderer id`() {
        val id = makeGutterIconRendererActionId(GutterActionKind.POPUP_MENU, 42)
        assertEquals(GutterActionKind.POPUP_MENU to 42L, parseGutterIconRendererActionId(id))
    }

    @Test
    fun `other prefixes, no kind, a bad number or kind give null`() {
        val p = GUTTER_ICON_RENDERER_ACTION_ID_PREFIX
        // In order: an editor id, a gutter id with no kd key, a non-numeric renderer id, and an
        // unknown kind.
        for (id in listOf("editor:ar=LINE_MARKERS_AREA:gi=4:kd=CLICK", "${p}4", "${p}x:kd=CLICK", "${p}4:kd=HOVER"))
            assertNull(parseGutterIconRendererActionId(id), id)
    }
}
