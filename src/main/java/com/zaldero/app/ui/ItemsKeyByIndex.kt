/*
 * Turns a per-element key function into a per-index lookup over items.
 */
package com.zaldero.app.ui

private class ItemsKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
