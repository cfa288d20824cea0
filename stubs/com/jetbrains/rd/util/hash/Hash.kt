// Stand-in for the rd framework: a string hash that is the same on every machine, written from this project's callers.
package com.jetbrains.rd.util.hash

/** Folds the characters of this string into [seed], 31 times the running value plus each char code. */
fun String.getPlatformIndependentHash(seed: Long): Long = fold(seed) { hash, c -> hash * 31 + c.code }
