package com.example.priority4go.ui.preplan

import com.example.priority4go.core.model.PreplanDetail

/** What the detail view is showing: still loading, a loaded detail, or nothing to show. */
sealed interface PreplanDetailState {
    object Loading : PreplanDetailState

    /** [detail] is populated; [fromCache] is true when it came from the cache. */
    data class Ready(val detail: PreplanDetail, val fromCache: Boolean) : PreplanDetailState

    /**
     * Nothing to show, which differs from Loading, where a result is still pending.
     */
    object Unavailable : PreplanDetailState
}
