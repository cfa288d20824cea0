/*
 * Immutable pair of a localizable title and the text shown with it.
 */
package com.jetbrains.rd.platform.internal

import org.jetbrains.annotations.Nls

data class TextDiffPresentationData(
        @Nls val title: String,
        val text: String
)
