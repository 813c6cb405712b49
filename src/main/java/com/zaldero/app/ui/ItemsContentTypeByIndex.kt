/*
 * Turns a per-element content-type function into a per-index lookup over items.
 */
package com.zaldero.app.ui

private class ItemsContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
