/*
 * Turns CallsViewModel.onResponseTap into a (ResponseType) -> Unit callback that passes each
 * tapped ResponseType through unchanged.
 */
package com.example.priority4go.ui.calls

import com.example.priority4go.core.model.ResponseType

internal class ResponseTapHandler(
    private val viewModel: CallsViewModel,
) : (ResponseType) -> Unit {
    override fun invoke(response: ResponseType) {
        viewModel.onResponseTap(response)
    }
}
