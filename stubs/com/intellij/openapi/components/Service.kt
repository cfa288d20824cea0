// Stand-in for the host platform: application services, written from this project's callers.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

/** Marks a class as an application service; getService creates it on first use. */
annotation class Service

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

suspend inline fun <reified T : Any> Application.serviceAsync(): T = getService(T::class.java)
