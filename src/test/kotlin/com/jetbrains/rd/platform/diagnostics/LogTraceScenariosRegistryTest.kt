/*
 * Tests LogTraceScenariosRegistry, which sets the loggers of enabled trace scenarios to FINER.
 * Scenarios come from holder objects registered at an extension point, from a system property
 * listing forced scenarios, and from a saved list. The listener extension hears the full list of
 * traced categories on each change. Registry calls run on the EDT through onEdt, and each test
 * undoes its saved state and the logger levels it touched.
 */
package com.jetbrains.rd.platform.diagnostics

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.platform.diagnostics.LogTraceScenariosRegistry.HolderEpBean
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import javax.swing.SwingUtilities
import kotlin.test.*
import org.junit.jupiter.api.Test

private object Saved : LogTraceScenarioBase("test.saved", "test.cat.saved")

class LogTraceScenariosRegistryTest {
    /**
     * Its nested scenario objects are the ones startup loads once Holder's class name is
     * registered as a holder.
     */
    object Holder {
        object Forced : LogTraceScenarioBase("test.forced", "test.cat.forced")
        object Stored : LogTraceScenarioBase("test.stored", "test.cat.stored")
    }

    private val told = CopyOnWriteArrayList<List<String>>()
    private val registry get() = LogTraceScenariosRegistry.getInstance()

    /**
     * Runs block on the EDT and rethrows the block's own exception, so a failing assertion inside
     * shows as itself and not as InvocationTargetException.
     */
    private fun onEdt(block: () -> Unit) =
        try { SwingUtilities.invokeAndWait(block) } catch (e: InvocationTargetException) { throw e.targetException }

    private fun withListener(block: (Disposable) -> Unit) {
        val d = Disposer.newDisposable()
        // Each notification appends the category list it carries; the extension goes away when d
        // is disposed.
        LogTraceScenariosRegistry.TRACE_CATEGORIES_LISTENER_EP_NAME.addExtension({ told += it }, parentDisposable = d)
        try { block(d) } finally { Disposer.dispose(d) }
    }

    @Test
    fun `startup loads holders and enables forced and saved scenarios`() = withListener { d ->
        val loggers = listOf("test.cat.forced", "test.cat.stored").map(Logger::getLogger)
        ExtensionPointName<HolderEpBean>("com.intellij.rd.platform.traceScenarioHolder")
            .addExtension(HolderEpBean().apply { implementation = Holder::class.java.name }, parentDisposable = d)
        // test.forced is enabled through the property and test.stored by saving it.
        System.setProperty("rd.forced.trace.scenarios", "test.forced")
        onEdt { registry.save(listOf("test.stored")) }
        // Drops the notifications caused by the save, so the check sees the first one from
        // startup.
        told.clear()
        try {
            LogTraceScenariosRegistry.LogTraceScenariosInitializer().appFrameCreated(emptyList())
            // Startup may notify from another thread, so this polls up to 500 times at 10 ms,
            // about 5 seconds.
            repeat(500) { if (told.isEmpty()) Thread.sleep(10) }
            assertEquals(listOf("test.cat.forced", "test.cat.stored"), told.firstOrNull())
            assertEquals(listOf(Level.FINER, Level.FINER), loggers.map { it.level })
        } finally {
            System.clearProperty("rd.forced.trace.scenarios")
            onEdt { registry.save(emptyList()) }
        }
        // Clearing the property and saving an empty list sets both loggers back to a null level.
        assertEquals(listOf(null, null), loggers.map { it.level })
    }

    @Test
    fun `a saved scenario traces its categories until its lifetime ends`() = withListener {
        // The logger starts at INFO, so the test can see the level return to it when the scenario
        // ends.
        val jul = Logger.getLogger("test.cat.saved").apply { level = Level.INFO }
        val lifetime = LifetimeDefinition()
        onEdt {
            registry.registerAndSaveScenario(lifetime, Saved)
            assertEquals(Level.FINER, jul.level)
            assertEquals(listOf("test.cat.saved"), told.last())
            // Ending the lifetime restores INFO, and the listener is told that no categories are
            // traced.
            lifetime.terminate()
            assertEquals(Level.INFO, jul.level)
            assertEquals(emptyList(), told.last())
        }
        // Resets the level of this shared logger so it does not carry over into other tests.
        jul.level = null
    }
}
