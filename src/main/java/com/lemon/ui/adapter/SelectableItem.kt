/*
 * Pairs a row's data with the id that selection compares by equality.
 */
package com.lemon.ui.adapter

class SelectableItem<T>(val itemId: Any, val itemData: T)
