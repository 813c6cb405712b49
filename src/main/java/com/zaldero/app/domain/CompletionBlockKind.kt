/*
 * Lists the five kinds of completion block as enum constants.
 */
package com.zaldero.app.domain

enum class CompletionBlockKind { ALREADY_DONE, SCHEDULED, REPEAT, PREVIOUS_STEP, STEP_DELAY }
