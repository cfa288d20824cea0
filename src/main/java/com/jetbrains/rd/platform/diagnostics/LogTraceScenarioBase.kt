package com.jetbrains.rd.platform.diagnostics

/**
 * A named set of log categories that are traced together when the scenario is enabled.
 */
abstract class LogTraceScenarioBase(val name: String, vararg categories: String) : Comparable<LogTraceScenarioBase> {
    /**
     * A copy of the vararg array, so later changes to that array do not reach it.
     */
    val categories: List<String> = categories.toList()

    /**
     * Scenarios sort by name alone.
     */
    override fun compareTo(other: LogTraceScenarioBase): Int = name.compareTo(other.name)

    /**
     * Printing a list of scenarios shows their names.
     */
    override fun toString(): String = name
}

/**
 * Told the log categories that are traced after each synchronization.
 */
fun interface LogTraceCategoriesListener {
    fun traceCategoriesUpdated(categories: List<String>)
}
