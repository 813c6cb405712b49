/*
 * Holds the mail address that the contact settings category drafts to.
 */
package com.zaldero.app.ui

internal object ContactLinks {
    const val EMAIL = "support@mail.example"
}
