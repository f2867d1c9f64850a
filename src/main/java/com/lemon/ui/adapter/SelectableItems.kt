/*
 * Builds a SelectableItem, taking the data first and the id second.
 */
package com.lemon.ui.adapter

fun <T> create(itemData: T, itemId: Any) : SelectableItem<T> = SelectableItem(itemId, itemData)
