// Stand-in for the rd framework: printing of model values, written from this project's callers.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
