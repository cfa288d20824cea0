// Stand-in for the host platform: the lifetime of a user data holder, written from this project's callers.
package com.intellij.openapi.rd.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

private val LIFETIME_KEY = Key.create<LifetimeDefinition>("holder.lifetime")

/** One lifetime per holder; it ends when the holder, if it is a Disposable, is disposed. */
val UserDataHolder.lifetime: Lifetime
    get() = synchronized(this) {
        getUserData(LIFETIME_KEY) ?: ((this as? Disposable)?.defineNestedLifetime() ?: LifetimeDefinition())
            .also { putUserData(LIFETIME_KEY, it) }
    }
