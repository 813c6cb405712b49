/*
 * Account state that the action gate updates: current user, busy flag and last issue.
 */
package com.zaldero.app.data

data class GoogleAccountState(
    val user: GoogleAccount? = null,
    val busy: Boolean = false,
    val issue: AccountIssue? = null,
)
