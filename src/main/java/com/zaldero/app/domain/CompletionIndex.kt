/*
 * Pairs two maps from string keys to long values: days and times.
 */
package com.zaldero.app.domain

data class CompletionIndex(val days: Map<String, Long>, val times: Map<String, Long>)
