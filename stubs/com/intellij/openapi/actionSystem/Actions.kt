// Stand-in for the host platform: actions, action events with their data, registered action ids and presentations, written from this project's callers.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.util.IdentityHashMap

open class AnAction

open class ActionGroup : AnAction()

class DataKey<T>(val name: String) {
    override fun toString() = name
}

object CommonDataKeys {
    @JvmField
    val EDITOR: DataKey<Editor> = DataKey("editor")
}

/** An action event over a data map. */
class AnActionEvent(private val data: Map<DataKey<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

class ActionManager {
    private val ids = IdentityHashMap<AnAction, String>()

    /** Host/test hook: registers [action] under [id]. */
    @Synchronized
    fun registerAction(id: String, action: AnAction) {
        ids[action] = id
    }

    @Synchronized
    fun getId(action: AnAction): String? = ids[action]

    companion object {
        @JvmStatic
        fun getInstance(): ActionManager = service()
    }
}

class Presentation {
    var isEnabled: Boolean = true
    private val clientProperties = UserDataHolderBase()

    fun <T> getClientProperty(key: Key<T>): T? = clientProperties.getUserData(key)

    fun <T> putClientProperty(key: Key<T>, value: T?) = clientProperties.putUserData(key, value)
}
