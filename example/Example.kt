// The start: plays the host's part, creating the project's classes and calling the entry points the host calls.
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorMousePopupActionGroup
import com.intellij.openapi.editor.impl.PlainEditor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.actions.EditorActionsProvider
import com.jetbrains.rd.ide.completion.LookupImplWrapper
import com.jetbrains.rd.ide.completion.LookupModelWrapper
import com.jetbrains.rd.ide.document.DocumentVersionHolderImpl
import com.jetbrains.rd.ide.document.InitialDocVersion
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.ProtocolDocumentHost
import com.jetbrains.rd.ide.document.nextVersion
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupItemsModel
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdTextModificationKind
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.diagnostics.LogTraceCategoriesListener
import com.jetbrains.rd.platform.diagnostics.LogTraceScenarioBase
import com.jetbrains.rd.platform.diagnostics.LogTraceScenariosRegistry
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import java.awt.event.MouseEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import org.jetbrains.concurrency.resolvedPromise

/** A holder of trace scenarios, as a plugin would register it. */
object ExampleScenarios {
    /**
     * Its name is what the registry saves and lists, and its one category is the logger category
     * of the document package.
     */
    object DocumentSync : LogTraceScenarioBase("example.document.sync", "#com.jetbrains.rd.ide.document")
}

/**
 * Runs four unrelated steps in order, each printing lines tagged with its number.
 */
fun main() {
    // 1. Trace scenarios
    val heard = CountDownLatch(1)
    ExtensionPointName<LogTraceScenariosRegistry.HolderEpBean>("com.intellij.rd.platform.traceScenarioHolder")
        .addExtension(LogTraceScenariosRegistry.HolderEpBean().apply { implementation = ExampleScenarios::class.java.name })
    // Empty lists are ignored, so the latch opens only once a non-empty set of categories is
    // heard.
    LogTraceScenariosRegistry.TRACE_CATEGORIES_LISTENER_EP_NAME.addExtension(LogTraceCategoriesListener { categories ->
        if (categories.isNotEmpty()) println("1. trace categories heard: $categories").also { heard.countDown() }
    })
    val registry = LogTraceScenariosRegistry.getInstance()
    // The initializer below runs with this one saved name in place.
    registry.save(listOf(ExampleScenarios.DocumentSync.name))
    LogTraceScenariosRegistry.LogTraceScenariosInitializer().appFrameCreated(emptyList())
    // Waits at most five seconds; on timeout await returns false and the step goes on anyway.
    heard.await(5, TimeUnit.SECONDS)
    println("1. enabled scenarios: ${registry.enabledScenarios()}")
    // Leaves an empty saved list behind once the step is over.
    registry.save(emptyList())

    // 2. A document kept in step with the other side
    val session = ClientAppSession("example")
    // Prints each patch the engine sends: change class names, then expected and updated version
    // values. The casts assume every listed version is a document version.
    val engine = RdPatchEngine(session) { sent ->
        println("2. patch sent: ${sent.patch.changes.map { it.javaClass.simpleName }}, " +
                "versions ${sent.patch.expected.map { (it as RdPatchDocumentVersion).version.value }} -> ${sent.patch.updated.map { (it as RdPatchDocumentVersion).version.value }}")
    }
    val document = DocumentImpl("hello")
    val documentId = object : ProtocolDocumentHost {}.createId(document)
    val versionHolder = DocumentVersionHolderImpl(InitialDocVersion, documentId)
    val documentLifetime = LifetimeDefinition()
    // invokeAndWait runs the block on the event dispatch thread and returns only when it ends, so
    // the lifetime is ended only after all of this.
    SwingUtilities.invokeAndWait {
        val synchronizer = PatchEngineDocumentSynchronizer(documentLifetime, document, RdDocumentModel(), documentId, versionHolder, engine, false, false)
        synchronizer.sendInitialTextChange()
        // Inserts at offset 5, the end, giving "hello world", 11 characters.
        document.replaceString(5, 5, " world")
        // Replaces the first character, giving "Hello world".
        document.replaceString(0, 1, "H")
        // The incoming change names this, the version after both local edits, as its old version.
        val old = versionHolder.version
        val length = document.textLength
        // Inserts "!" at offset 11, the end, with empty old text and old length 11. Its new
        // version is derived from the old one with the same offsets and texts, so once applied the
        // text reads "Hello world!".
        synchronizer.receiveDocumentChange(RdDocumentChange(length, length, "!", "", RdTextModificationKind.NotSpecified, length, null, false,
            documentId, old.nextVersion(length, length, "", "!", length), old, synchronizer.uniqueIdOrBlank))
        println("2. text: \"${document.text}\", version: ${versionHolder.version}")
    }
    documentLifetime.terminate()

    // 3. A completion popup mirrored from the protocol model
    val lookup = LookupImpl(Project(), PlainEditor(DocumentImpl("")), LookupArranger())
    val popup = LookupImplWrapper(lookup, true) { LookupArranger() }
    val model = CustomLookupModel()
    val lookupLifetime = LifetimeDefinition()
    // Both converters answer with already-resolved promises: a protocol item becomes a lookup
    // element with its short text, and an element becomes an item with its lookup string.
    val modelWrapper = LookupModelWrapper(model, Property(model), lookupLifetime,
        { items -> resolvedPromise(items.map { LookupElement(it.shortText) }) },
        { elements -> resolvedPromise(elements.map { CompletionItem(it.lookupString) }) })
    SwingUtilities.invokeAndWait {
        popup.mirrorFrom(modelWrapper)
        // Three items from index 0 out of 3 in all, so this list is the whole set.
        model.items.set(CustomLookupItemsModel(listOf("foo", "foobar", "format").map { CompletionItem(it) }, 3, 0))
        // All three items start with "fo".
        model.prefix.set("fo")
        // Index 1 of the list is "foobar".
        model.selectedIndex.set(1)
        model.isShown.set(true)
    }
    // Each empty invokeAndWait returns only after the events queued before it have run, so three
    // rounds let work posted by the property changes finish before the popup is read.
    repeat(3) { SwingUtilities.invokeAndWait {} }
    println("3. popup items: ${lookup.items}, prefix: \"${popup.prefix}\", selected: ${popup.selectedIndex}, shown: ${lookup.isShown}")
    lookupLifetime.terminate()

    // 4. An editor popup group named by id and rebuilt from it
    val editor = PlainEditor(DocumentImpl("fun main() {}"))
    // A single click at 0,0 on the content component, marked as a popup trigger.
    val mouseEvent = MouseEvent(editor.getContentComponent(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, true)
    val group = editor.getPopupActionGroup(EditorMouseEvent(editor, mouseEvent, EditorMouseEventArea.EDITING_AREA, 4,
        LogicalPosition(0, 4), VisualPosition(0, 4), true, null, null, null))
    val provider = EditorActionsProvider()
    // !! throws if the provider gives this group no id.
    val id = provider.getId(group)!!
    // The cast throws unless the id rebuilds an editor popup group; the event supplies the editor.
    val rebuilt = provider.getAction(id, AnActionEvent(mapOf(CommonDataKeys.EDITOR to editor)), session) as EditorMousePopupActionGroup
    println("4. popup group id: $id")
    // Shows whether the area, offset 4 and logical position (0, 4) came back through the id.
    println("4. rebuilt group: area ${rebuilt.event.area}, offset ${rebuilt.event.offset}, logical ${rebuilt.event.logicalPosition}")
}
