/*
 * Sync status is idle, syncing with progress text, done with a count and timestamp, or failed.
 */
package com.example.priority4go.core.offline

sealed interface SyncState {
    object Idle : SyncState
    data class Syncing(val progress: String) : SyncState
    data class Done(val count: Int, val at: Long) : SyncState
    data class Failed(val message: String) : SyncState
}
