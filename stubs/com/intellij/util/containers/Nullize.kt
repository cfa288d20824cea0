// Stand-in for the host platform: collection helpers, written from this project's callers.
package com.intellij.util.containers

/** An empty collection becomes null. */
fun <C : Collection<*>> C?.nullize(): C? = if (isNullOrEmpty()) null else this
