/*
 * Supplies a content-type function that returns null for every element.
 */
package com.zaldero.app.ui

private object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(element: Any?): Nothing? = null
}
