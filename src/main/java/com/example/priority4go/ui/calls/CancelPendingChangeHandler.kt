/*
 * Wraps CallsViewModel.cancelPendingChange as a no-argument function object for UI callbacks.
 */
package com.example.priority4go.ui.calls

internal class CancelPendingChangeHandler(
    private val viewModel: CallsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelPendingChange()
    }
}
