/*
 * Plain callback that forwards to the view model's dismissAccountIssue.
 */
package com.zaldero.app.ui

import com.zaldero.app.TidyViewModel

internal class DismissAccountIssueAction(private val viewModel: TidyViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissAccountIssue()
}
