/*
 * Keeps a global registry of log trace scenarios, each naming a set of log categories, and applies
 * the categories of the enabled scenarios to java.util.logging levels and to listener extensions.
 * Scenarios are found by loading the classes named in holder extensions, plus their direct nested
 * classes, and registering each instance by name. Enabled names come from a system property plus a
 * saved setting, split on commas and resolved against the registry. When the app frame is created,
 * holders are loaded, extension listeners attached, and then one immediate sync runs on the EDT.
 */
package com.jetbrains.rd.platform.diagnostics

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.RequiredElement
import com.intellij.util.SingleAlarm
import com.intellij.util.getApplication
import com.intellij.util.xmlb.annotations.Attribute
import com.jetbrains.rd.util.concurrentMapOf
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableSet
import java.util.logging.Level
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly

@Service
class LogTraceScenariosRegistry(val scope: CoroutineScope) {
    companion object {
        private val HOLDER_EP_NAME: ExtensionPointName<HolderEpBean> = ExtensionPointName.create("com.intellij.rd.platform.traceScenarioHolder")
        val TRACE_CATEGORIES_LISTENER_EP_NAME: ExtensionPointName<LogTraceCategoriesListener> =
            ExtensionPointName("com.intellij.rd.platform.logTraceCategoriesListener")
        private val logger = logger<LogTraceScenariosRegistry>()

        /**
         * Keyed by scenario name; a scenario registered later under an existing name replaces the
         * earlier one.
         */
        private val allValuesMap: MutableMap<String, LogTraceScenarioBase> = concurrentMapOf()
        val allValues: Map<String, LogTraceScenarioBase> get() = allValuesMap
        private const val TRACE_SCENARIOS_KEY = "rider.trace.scenarios"

        /**
         * System property used to pass the list of forced trace scenarios.
         */
        private const val TRACE_SCENARIOS_REGISTRY_KEY = "rd.forced.trace.scenarios"

        private const val delimiter = ","

        fun getInstance(): LogTraceScenariosRegistry = getApplication().getService(LogTraceScenariosRegistry::class.java)
        suspend fun getInstanceAsync(): LogTraceScenariosRegistry = ApplicationManager.getApplication().serviceAsync()

        fun loadTraceScenarioHolders() {
            // Extensions whose instance is null are skipped.
            for (item in HOLDER_EP_NAME.filterableLazySequence()) {
                val holder = item.instance ?: continue
                loadTraceScenarioHolder(holder, item.pluginDescriptor)
            }
        }

        /**
         * Errors are logged rather than thrown, so one broken holder does not stop the others from
         * loading, though scenarios registered before the failure stay in the map.
         */
        private fun loadTraceScenarioHolder(holder: HolderEpBean, pluginDescriptor: PluginDescriptor) {
            try {
                // The class is loaded through the plugin's own class loader and initialized at
                // once.
                val holderClass = Class.forName(holder.implementation, true, pluginDescriptor.pluginClassLoader).kotlin
                initClass(holderClass)
                // Only direct nested classes are scanned, not classes nested more deeply.
                holderClass.nestedClasses.forEach {
                    initClass(it)
                }
            }
            catch (t: Throwable) {
                logger.error("Failed to load trace category " + holder.implementation, t)
            }
        }

        /**
         * Kotlin objects are registered through their singleton instance. Any other class has its
         * first listed constructor called with no arguments; if that constructor needs parameters,
         * the exception reaches the catch in loadTraceScenarioHolder. Instances that are not
         * LogTraceScenarioBase are dropped.
         */
        private fun initClass(holderClass: KClass<*>) {
            (holderClass.objectInstance as? LogTraceScenarioBase)?.let { allValuesMap[it.name] = it }
            if (holderClass.objectInstance == null) {
                val defaultConstructor = holderClass.constructors.firstOrNull()
                if (defaultConstructor != null)
                    (defaultConstructor.call() as? LogTraceScenarioBase)?.let { allValuesMap[it.name] = it }
            }
        }
    }

    /**
     * Only additions are handled here: a new holder is registered without a sync, while a new
     * categories listener requests a debounced sync.
     */
    internal fun initEpListeners() {
        HOLDER_EP_NAME.addExtensionPointListener(scope, object : ExtensionPointListener<HolderEpBean> {
            override fun extensionAdded(extension: HolderEpBean, pluginDescriptor: PluginDescriptor) {
                loadTraceScenarioHolder(extension, pluginDescriptor)
            }
        })
        TRACE_CATEGORIES_LISTENER_EP_NAME.addExtensionPointListener(scope, object : ExtensionPointListener<LogTraceCategoriesListener> {
            override fun extensionAdded(extension: LogTraceCategoriesListener, pluginDescriptor: PluginDescriptor) {
                synchronizeToLogger()
            }
        })
    }

    /**
     * Holds the fully qualified name of a holder class, loaded in loadTraceScenarioHolder.
     */
    class HolderEpBean {
        @Attribute
        @RequiredElement
        var implementation: String = ""
    }

    // Synchronize logger on start considering installed scenarios.
    class LogTraceScenariosInitializer : AppLifecycleListener {
        override fun appFrameCreated(commandLineArgs: List<String>) {
            // Holders must be loaded before the sync, or enabledScenarios could not resolve any
            // saved name.
            getInstance().scope.launch(Dispatchers.Default) {
                loadTraceScenarioHolders()
                getInstance().initEpListeners()
                withContext(Dispatchers.EDT) {
                    getInstance().synchronizeToLogger(true)
                }
            }
        }
    }

    /**
     * Adds the scenario for the lifetime and saves it as enabled; on termination removes it and
     * saves the rest. Forced scenarios are part of enabledScenarios, so they are saved too.
     */
    @TestOnly
    fun registerAndSaveScenario(lifetime: Lifetime, traceScenario: LogTraceScenarioBase) {
        lifetime.bracketOrThrowEx(opening = {
            val prevValue = allValuesMap.putIfAbsent(traceScenario.name, traceScenario)
            assert(prevValue == null) { "$traceScenario already set: $prevValue" }

            val prevEnabledScenarios = enabledScenarios()
            save((prevEnabledScenarios + traceScenario).map { it.name } )

            assert(traceScenario in enabledScenarios()) { "enabledScenarios do not contain $traceScenario after manual installation" }
            prevEnabledScenarios
        }, terminationAction = {
            val success = allValuesMap.remove(traceScenario.name, traceScenario)
            assert(success) { "Failed to remove trace scenario: $traceScenario from the map" }

            val enabledScenarios = enabledScenarios()
            assert(traceScenario !in enabledScenarios) { "enabledScenarios still contain $traceScenario after removing" }
            save(enabledScenarios.map { it.name })
        })
    }

    /**
     * Example: property "a,b" and saved "c" give "a,b,c", which resolves to a, b and c. Names not
     * in the registry are dropped, and a name present in both sources appears twice.
     */
    fun enabledScenarios(): List<LogTraceScenarioBase> {
        val forcedScenarios = System.getProperty(TRACE_SCENARIOS_REGISTRY_KEY, "") + delimiter
        val savedScenarios: String = PropertiesComponent.getInstance().getValue(TRACE_SCENARIOS_KEY, "")
        return (forcedScenarios + savedScenarios)
            .split(delimiter)
            .mapNotNull { allValuesMap[it] }
            .sorted()
    }

    /**
     * Replaces the whole saved list, then syncs at once rather than waiting for the alarm.
     */
    fun save(enabledScenarios: List<String>) {
        val newEnabledScenarios = enabledScenarios.joinToString(delimiter)
        logger.info("save trace enabled scenarios: $newEnabledScenarios")
        PropertiesComponent.getInstance().setValue(TRACE_SCENARIOS_KEY, newEnabledScenarios)
        synchronizeToLogger(true)
    }

    /**
     * Coalesces the requests made by synchronizeToLogger(false) into one immediate sync after a
     * 100 ms delay.
     */
    private val syncAlarm = SingleAlarm({ synchronizeToLogger(true) }, 100)

    fun synchronizeToLogger(immediately: Boolean = false) {
        if (immediately) {
            // Cancelling first stops a queued request from repeating the sync that is about to
            // run.
            syncAlarm.cancelAllRequests()
            synchronizeToLoggerImmediately()
        }
        else {
            syncAlarm.request()
        }
    }

    /**
     * Each java.util.logging logger whose level this class overrode, mapped to its level before
     * the override; it carries state from one sync to the next.
     */
    private val categoriesOldLevels = HashMap<java.util.logging.Logger, Level>()
    private fun synchronizeToLoggerImmediately() {
        val enabledScenarios = enabledScenarios()
        // Example: scenario A with categories [x, y] and B with [y, z] gives [x, y, z].
        val categoriesToSetOnFrontend = enabledScenarios
            .flatMap { it.categories }.distinct().sorted()

        // Copied so the listeners and the restore logic below see the same snapshot.
        val additionalCategories = additionalCategoriesToSend.toList()
        // Listeners receive the union, but only the scenario categories are raised to FINER here.
        val categoriesToSend =
            (categoriesToSetOnFrontend + additionalCategories).distinct().sorted()

        if (logger.isTraceEnabled) {
            logger.trace(
                "Synchronizing log categories." +
                        "\nMain: ${categoriesToSetOnFrontend.joinToString()};" +
                        "\nadditional: ${additionalCategories.joinToString()}.")
        }
        updateTraceCategories(categoriesToSend)

        // Restore the levels recorded on the previous sync before recording new ones. Otherwise
        // FINER would be captured as the "old" level and never undone. Loggers named in
        // additionalCategories are left at their current level and keep their recorded level.
        categoriesOldLevels.forEach { (categoryLogger, level) ->
            if (categoryLogger.name in additionalCategories) return@forEach
            categoryLogger.level = level }
        // Drops the entries that were just restored, keeping only those of additional categories.
        categoriesOldLevels.keys.retainAll { it.name in additionalCategories }
        categoriesToSetOnFrontend.forEach {
            val categoryLogger = java.util.logging.Logger.getLogger(it)
            // The level is recorded before it is overridden so the next sync can put it back.
            // A level still kept from an earlier sync is the original one and is not replaced.
            if (categoryLogger !in categoriesOldLevels) categoriesOldLevels[categoryLogger] = categoryLogger.level
            categoryLogger.level = Level.FINER
        }
    }

    /**
     * Extra categories sent to listeners on each sync; changing this set does not trigger a sync
     * by itself.
     */
    val additionalCategoriesToSend = ViewableSet<String>()

    private fun updateTraceCategories(traceCategories: List<String>) {
        // Every registered listener receives the same full, sorted list.
        TRACE_CATEGORIES_LISTENER_EP_NAME.extensionList.forEach { listener -> listener.traceCategoriesUpdated(traceCategories) }
    }
}
