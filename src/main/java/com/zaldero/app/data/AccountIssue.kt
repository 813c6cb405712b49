/*
 * Kinds of account failure that can be recorded as an issue.
 */
package com.zaldero.app.data

enum class AccountIssue {
    CONFIGURATION,
    NO_ACCOUNT,
    NETWORK,
    FAILED
}
