package com.example.priority4go.core.offline

import com.example.priority4go.core.model.PreplanSummary
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one probe search under [gate], bumping the per-probe progress counter.
 * A single failed probe is treated as empty rather than aborting the whole sweep;
 * only the first error message is kept in [firstError]. Cancellation is rethrown.
 */
internal suspend fun OfflineStore.sweepProbe(
    gate: Semaphore,
    probe: String,
    firstError: AtomicReference<String?>,
    completed: AtomicInteger,
    probes: List<String>,
): List<PreplanSummary> {
    gate.withPermit {
        val results = try {
            client.searchPreplans(text = probe)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the first failure across concurrent probes is recorded. Later failures leave it
            // unchanged.
            firstError.compareAndSet(null, e.message ?: "Search failed.")
            emptyList()
        }
        // The counter advances for failed probes too, so progress still reaches probes.size.
        val done = completed.incrementAndGet()
        _state.value = SyncState.Syncing(
            "Scanning $done/${probes.size}…",
        )
        return results
    }
}
