/*
 * Holds a task template's key with its minutes, effort and frequency numbers.
 */
package com.zaldero.app.domain

data class TaskTemplate(
    val key: String,
    val minutes: Int,
    val effort: Int,
    val frequency: Int,
)
