// Stand-in for the host platform: marks a bean property read from an XML attribute, written from this project's callers.
package com.intellij.util.xmlb.annotations

annotation class Attribute
