package com.example.priority4go.ui.calls

import com.example.priority4go.core.model.Call
import kotlinx.coroutines.flow.FlowCollector

/**
 * Resolves each emitted page index to its [Call] and hands the call's `id` to [onSelect].
 * Indices with no matching call are dropped.
 */
internal class CallPageSelector(
    private val calls: List<Call>,
    private val onSelect: (Int) -> Unit,
) : FlowCollector<Int> {
    /**
     * getOrNull drops negative or too-large indices: with 3 calls, index 3 selects nothing.
     */
    override suspend fun emit(value: Int) {
        calls.getOrNull(value)?.let { onSelect(it.id) }
    }
}
