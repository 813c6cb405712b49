/*
 * Pairs a saved backup's name with its Long value at.
 */
package com.zaldero.app.data

data class SavedBackup(val name: String, val at: Long)
