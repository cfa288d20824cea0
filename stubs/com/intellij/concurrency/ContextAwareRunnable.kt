// Stand-in for the host platform: a runnable that carries its own context, written from this project's callers.
package com.intellij.concurrency

fun interface ContextAwareRunnable : Runnable
