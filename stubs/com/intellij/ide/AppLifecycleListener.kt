// Stand-in for the host platform: application lifecycle callbacks, written from this project's callers.
package com.intellij.ide

interface AppLifecycleListener {
    fun appFrameCreated(commandLineArgs: List<String>) {}
}
