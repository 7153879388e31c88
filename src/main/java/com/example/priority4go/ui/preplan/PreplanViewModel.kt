package com.example.priority4go.ui.preplan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.priority4go.core.calls.CallPoller
import com.example.priority4go.core.model.PreplanDetail
import com.example.priority4go.core.model.PreplanSummary
import com.example.priority4go.core.network.P4Client
import com.example.priority4go.core.offline.CachedMedia
import com.example.priority4go.core.offline.MediaStats
import com.example.priority4go.core.offline.OfflineStore
import com.example.priority4go.core.offline.PreplanMediaStore
import com.example.priority4go.core.offline.PreplanSyncWorker
import com.example.priority4go.core.offline.SyncState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The default, minimum and maximum search radius and its step, in meters. */
const val DEFAULT_RADIUS_METERS = 300.0
const val MIN_RADIUS_METERS = 50.0
const val MAX_RADIUS_METERS = 800.0
/**
 * (800 − 50) / 25 = 30 steps, and 300 lands on one.
 */
const val RADIUS_STEP_METERS = 25.0

/**
 * State holder for the pre-plan tab.
 *
 * The query, the radius and the selected call feed a cancellable search: a non-empty query
 * (after [TYPING_DEBOUNCE_MS]) searches server-wide and ignores the radius; with no query and a
 * selected call it searches inside the radius around that call; otherwise it browses the
 * offline cache. Online results are cached for offline use, and a failed search falls back to
 * the cache.
 */
class PreplanViewModel(application: Application) : AndroidViewModel(application) {

    private val client = P4Client.get(application)
    private val offline = OfflineStore.get(application)
    private val media = PreplanMediaStore(application)
    private val poller = CallPoller.get(application)

    private val _state = MutableStateFlow(PreplanSearchState())
    val state: StateFlow<PreplanSearchState> = _state.asStateFlow()

    private val _detail = MutableStateFlow<PreplanDetailState>(PreplanDetailState.Loading)
    val detail: StateFlow<PreplanDetailState> = _detail.asStateFlow()

    // Cached photo ids + PDF availability for the open pre-plan — from the store's cache, or
    // from the server's media list when nothing is cached. Empty photo list + false PDF means
    // no attachments known.
    private val _media = MutableStateFlow(CachedMedia(photos = emptyList(), hasPdf = false))
    val detailMedia: StateFlow<CachedMedia> = _media.asStateFlow()

    val syncState: StateFlow<SyncState> = offline.state
    val lastMediaSummary: StateFlow<String?> = offline.lastMediaSummary
    val cachedCount: StateFlow<Int> = offline.cachedCount
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val query = MutableStateFlow("")
    private val radius = MutableStateFlow(DEFAULT_RADIUS_METERS)

    // Derived from the selected call: null when no call is selected or it has no position.
    private val anchor = combine(poller.payload, poller.selectedCallId) { _, _ ->
        val call = poller.selectedCall ?: return@combine null
        PreplanAnchor(
            callId = call.id,
            latitude = call.latitude ?: return@combine null,
            longitude = call.longitude ?: return@combine null,
        )
    }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Re-runs whenever the query, the radius, or the anchor change, cancelling the previous
    // search. A non-empty query waits out the typing debounce first. The combined value is an
    // immutable Triple so collectLatest fires on a real change.
    init {
        viewModelScope.launch {
            combine(query, radius, anchor) { q, r, a -> Triple(q, r, a) }
                .collectLatest { (q, r, a) ->
                    _state.update { it.copy(query = q, radiusMeters = r, anchor = a) }
                    // Only a non-empty query waits out the debounce. Clearing the text, changing
                    // the radius or changing the call searches at once. A whitespace-only query
                    // still waits, but it then searches like an empty one.
                    if (q.isNotEmpty()) delay(TYPING_DEBOUNCE_MS)
                    runSearch(q, r, a)
                }
        }
    }

    /** Time of the last offline sync, or null if there was none. */
    val lastSyncAt: Long? get() = offline.lastSyncAt

    /** Statistics for the pre-plan media cache. */
    suspend fun mediaStats(): MediaStats = offline.mediaStats()

    /** Runs the offline store's full download in the background. */
    fun downloadAll() {
        viewModelScope.launch { offline.downloadAll() }
    }

    /** Empties the offline cache: preplans, hydrants, photos and PDFs. */
    fun clearCache() {
        viewModelScope.launch { offline.clearCache() }
    }

    private val _weeklySync = MutableStateFlow(PreplanSyncWorker.isEnabled(application))
    /** Whether the weekly background sync is switched on. */
    val weeklySync: StateFlow<Boolean> = _weeklySync.asStateFlow()

    /** Switches the weekly background sync on (schedules it) or off (cancels it). */
    fun setWeeklySync(enabled: Boolean) {
        PreplanSyncWorker.setEnabled(getApplication(), enabled)
        _weeklySync.value = enabled
    }

    fun setQuery(text: String) {
        query.value = text
    }

    fun setRadius(meters: Double) {
        radius.value = meters
    }

    /** Re-runs the search against the current inputs, without the typing debounce. */
    suspend fun refresh() {
        val current = _state.value
        // Unlike the debounced path, this uses the current anchor directly and isn't cancelled by
        // new inputs.
        runSearch(current.query, current.radiusMeters, anchor.value)
    }

    private suspend fun runSearch(text: String, radius: Double, anchor: PreplanAnchor?) {
        _state.update { it.copy(isSearching = true) }
        // From here on the search uses the trimmed text, so "  " takes the anchor or browse path.
        val trimmed = text.trim()
        try {
            if (trimmed.isNotEmpty()) {
                // Text query: search server-wide.
                val results = client.searchPreplans(text = trimmed)
                cacheResults(results)
                _state.update { it.copy(results = results, usingCache = false) }
            } else if (anchor != null) {
                val results = client.searchPreplans(
                    latitude = anchor.latitude,
                    longitude = anchor.longitude,
                    radiusMeters = radius.toInt(),
                )
                cacheResults(results)
                _state.update { it.copy(results = results, usingCache = false) }
            } else {
                // No query, no selected call: browsing the whole cache.
                val results = offline.offlineSearch(
                    radiusMeters = radius,
                )
                _state.update { it.copy(results = results, usingCache = true) }
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so a search superseded by newer inputs stops here instead of
            // writing cache fallback results over the newer search's state.
            throw e
        } catch (e: Exception) {
            // Offline (or server error): fall back to whatever the cache holds.
            _state.update {
                it.copy(
                    results = offline.offlineSearch(
                        text = trimmed.takeIf { it.isNotEmpty() },
                        nearLat = anchor?.latitude,
                        nearLng = anchor?.longitude,
                        radiusMeters = radius,
                    ),
                    usingCache = true,
                )
            }
        } finally {
            // This also runs when a search is cancelled. collectLatest waits for the old search to
            // finish before starting the next one, so isSearching stays false during the next
            // debounce, and hasLoadedOnce becomes true even for a cancelled search.
            _state.update { it.copy(isSearching = false, hasLoadedOnce = true) }
        }
    }

    /** Caches each result's summary in the offline store. */
    private fun cacheResults(results: List<PreplanSummary>) {
        if (results.isEmpty()) return
        // The cache writes run in viewModelScope, not in the search coroutine, so they go on after
        // a newer search cancels this one. Each write is wrapped on its own, so one failure
        // doesn't stop the rest.
        viewModelScope.launch {
            results.forEach { runCatching { offline.cachePreplan(it, detail = null) } }
        }
    }

    /** Loads the full detail, caching it on success and falling back to the cache on failure. */
    fun loadDetail(surveyId: Int) {
        // Clear the previous plan's detail and media before the fetch, so they never show under
        // the new id.
        _detail.value = PreplanDetailState.Loading
        _media.value = CachedMedia(photos = emptyList(), hasPdf = false)
        viewModelScope.launch {
            _detail.value = try {
                val live = client.fetchPreplanDetail(surveyId)
                // Opening a plan caches it for offline use.
                runCatching { offline.cachePreplan(live.toSummary(), live) }
                PreplanDetailState.Ready(live, fromCache = false)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                val cached = offline.offlineDetail(surveyId)
                if (cached != null) PreplanDetailState.Ready(cached, fromCache = true)
                else PreplanDetailState.Unavailable
            }
            // Media is resolved after the detail, whether the detail came live, from the cache or
            // was unavailable.
            loadMedia(surveyId)
        }
    }

    /**
     * Resolves which attachments exist for this plan: the store's cached media first, otherwise
     * the server's media list when it is reachable.
     */
    private suspend fun loadMedia(surveyId: Int) {
        val cached = offline.cachedMedia(surveyId)
        // A cached entry with no photos and no PDF counts as nothing cached, so the server is
        // asked.
        if (cached.photos.isNotEmpty() || cached.hasPdf) {
            _media.value = cached
            return
        }
        // If the server can't be reached, the empty media set from loadDetail stays.
        val mediaList = runCatching { client.fetchPreplanMediaList() }.getOrNull() ?: return
        // The media list is keyed by the survey id as a string.
        val entry = mediaList[surveyId.toString()]
        _media.value = CachedMedia(
            photos = entry["photos"].array.mapNotNull { photo ->
                photo["id"].int?.let { CachedMedia.Photo(it, photo["note"].string) }
            },
            hasPdf = entry["has_pdf"].bool,
        )
    }

    /** The cached photo file, or null if it isn't on disk. */
    fun photoFile(surveyId: Int, photoId: Int): File? =
        media.photoFile(surveyId, photoId).takeIf(media::exists)

    /** The cached PDF, or null if the plan has none cached. */
    fun pdfFile(surveyId: Int): File? =
        media.pdfFile(surveyId).takeIf(media::exists)

    /** The summary implied by a full detail. */
    private fun PreplanDetail.toSummary() = PreplanSummary(
        id = surveyId,
        buildingName = buildingName,
        buildingAddress = buildingAddress,
        latitude = field("latitude")?.toDoubleOrNull(),
        longitude = field("longitude")?.toDoubleOrNull(),
        distanceMeters = null,
        hasHazards = !hazards.isNullOrEmpty(),
        canViewSecure = canViewSecure,
    )

    private companion object {
        const val TYPING_DEBOUNCE_MS = 450L
    }
}
