// Stand-in for the host platform: projects, written from this project's callers.
package com.intellij.openapi.project

open class Project
