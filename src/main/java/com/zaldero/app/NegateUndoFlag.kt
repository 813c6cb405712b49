/*
 * Returns the opposite flag: true becomes false, false becomes true.
 */
package com.zaldero.app

fun negateUndoFlag(value: Boolean): Boolean = !value
