/*
 * Protocol data of a completion popup. CustomLookupModel holds an optional prefix, selected index,
 * focus degree and shown flag, the current page of items, and a call that asks for items by index
 * range. The classes below are its values.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

/**
 * Protocol model of a completion popup shared by both sides.
 */
class CustomLookupModel {
    val prefix: IOptProperty<String> = OptProperty()
    val selectedIndex: IOptProperty<Int> = OptProperty()
    val focusDegree: IOptProperty<FocusDegreeModel> = OptProperty()
    val isShown: IOptProperty<Boolean> = OptProperty()
    /**
     * Null until items arrive. With startIndex 0 and a count equal to the list size, the list is
     * every item.
     */
    val items: IProperty<CustomLookupItemsModel?> = Property(null)
    val queryItems: RdCall<IndexRange, List<CompletionItem>> = RdCall()
}

/**
 * Items from [startIndex] on, out of [lookupItemCount] in all.
 */
data class CustomLookupItemsModel(val lookupItems: List<CompletionItem>, val lookupItemCount: Int, val startIndex: Int)

data class CompletionItem(val shortText: String)

data class IndexRange(val firstIndex: Int, val lastIndex: Int)

enum class FocusDegreeModel { FOCUSED, SEMI_FOCUSED, UNFOCUSED }
