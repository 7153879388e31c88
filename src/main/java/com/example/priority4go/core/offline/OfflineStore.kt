/*
 * Keeps a local offline copy of preplans, hydrants and preplan media, filled by a full server sync
 * and read back by offline queries. downloadAll lets only one sync run at a time and hands off to
 * runSync. runSync collects summaries from the bulk list, falling back to a parallel prefix sweep
 * when that list yields nothing, then upserts each preplan and finally calls syncMedia for missing
 * photos and PDFs. Progress and outcome are published on state as SyncState values, and the media
 * result as a text summary. All preplan writes go through upsert, which keeps stored detail and
 * media fields when the new data lacks them.
 */
package com.example.priority4go.core.offline

import android.content.Context
import com.example.priority4go.core.model.Hydrant
import com.example.priority4go.core.model.PreplanDetail
import com.example.priority4go.core.model.PreplanSummary
import com.example.priority4go.core.network.JsonValue
import com.example.priority4go.core.network.P4Client
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Coordinates preplan sync, cache queries, and media downloads.
 */
class OfflineStore private constructor(context: Context) {
    internal val client = P4Client.get(context)
    internal val dao = P4Database.getInstance(context).offlineDao()
    private val media = PreplanMediaStore(context)
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal val _state = MutableStateFlow<SyncState>(SyncState.Idle)
    val state = _state.asStateFlow()

    private val _lastMediaSummary = MutableStateFlow<String?>(null)
    val lastMediaSummary = _lastMediaSummary.asStateFlow()

    val cachedCount: Flow<Int> = dao.observePreplanCount()

    /**
     * Guards downloadAll, so a second caller returns at once instead of waiting for the running
     * sync.
     */
    private val running = AtomicBoolean(false)

    /**
     * A missing key and a stored zero both read as null, so "never synced" and "cache cleared"
     * look the same.
     */
    val lastSyncAt: Long?
        get() = prefs.getLong(KEY_LAST_SYNC, 0L).takeIf { it > 0 }

    /** Download every visible preplan along with detail, photos and PDFs. */
    suspend fun downloadAll() {
        if (!running.compareAndSet(false, true)) return
        try {
            withContext(Dispatchers.IO) { runSync() }
        } catch (e: CancellationException) {
            _state.value = SyncState.Idle
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a Failed state rather than propagating to the caller.
            _state.value = SyncState.Failed(e.message ?: "Sync failed.")
        } finally {
            // Runs on every exit path, so a failed or cancelled sync never leaves future syncs
            // blocked.
            running.set(false)
        }
    }

    private suspend fun runSync() {
        _state.value = SyncState.Syncing("Finding preplans…")

        // Insertion order follows the server listing, so the "done/total" progress walks it in
        // that order. A repeated id overwrites the value but keeps its first position.
        val summaries = LinkedHashMap<Int, PreplanSummary>()
        val bulkDetails = HashMap<Int, JsonValue>()
        var bulkError: String? = null
        var sweepError: String? = null

        try {
            client.fetchAllPreplans().forEach { v ->
                val id = v["survey_id"].int ?: return@forEach
                bulkDetails[id] = v
                PreplanSummary.from(v)?.let { summaries[id] = it }
            }
        } catch (ce: CancellationException) {
            // Cancellation must not be swallowed. Other errors are only recorded, so the sweep can
            // still try.
            throw ce
        } catch (e: Exception) {
            bulkError = e.message
        }

        // The sweep runs only when the bulk list produced nothing, whether it failed or was empty.
        if (summaries.isEmpty()) {
            val swept = sweep()
            sweepError = swept.second
            swept.first.forEach { summaries[it.id] = it }
        }

        if (summaries.isEmpty()) {
            // For example, "No preplans were found to download.\nBulk list: timeout" when only the
            // bulk call reported an error.
            val msg = buildString {
                append("No preplans were found to download.")
                bulkError?.let { append("\nBulk list: $it") }
                sweepError?.let { append("\nSearch: $it") }
            }
            _state.value = SyncState.Failed(msg)
            return
        }

        val total = summaries.size
        var done = 0
        for ((id, summary) in summaries) {
            done++
            _state.value = SyncState.Syncing("Downloading $done/$total…")
            val detailJson = bulkDetails[id]
            // Bulk JSON is stored as is with a null canViewSecure, so upsert takes the flag from
            // the summary.
            if (detailJson != null) {
                upsert(summary, detailJson.encodeToString(), null)
            } else {
                // A failed detail fetch passes nulls, and upsert then keeps any detail cached
                // earlier.
                val detail = runCatching { client.fetchPreplanDetail(id) }.getOrNull()
                upsert(summary, detail?.rawJson, detail?.canViewSecure)
            }
        }

        // Media comes after the preplan upserts because syncMedia skips survey ids that are not
        // yet in the database.
        syncMedia()

        val now = System.currentTimeMillis()
        // Reached only when every step returns normally. An exception thrown from syncMedia ends
        // in Failed with no new timestamp.
        prefs.edit().putLong(KEY_LAST_SYNC, now).apply()
        _state.value = SyncState.Done(total, now)
    }

    /** Discover preplans the bulk list missed using broad prefix searches. */
    private suspend fun sweep(): Pair<List<PreplanSummary>, String?> = coroutineScope {
        // Gives 36 one-character prefixes, each probed in its own coroutine. The semaphore with 6
        // permits, the counter and the first-error slot are shared by all probes.
        val prefixes = PROBE_CHARACTERS.map { it.toString() }
        val gate = Semaphore(MAX_PROBES_IN_FLIGHT)
        val probed = AtomicInteger(0)
        val firstError = AtomicReference<String?>(null)
        val results = prefixes.map { prefix ->
            async {
                sweepProbe(gate, prefix, firstError, probed, prefixes)
            }
        }.awaitAll().flatten()
        // Results from different prefixes may repeat a preplan. runSync keys them by id, so
        // duplicates collapse there.
        results to firstError.get()
    }

    private suspend fun syncMedia() {
        // A thrown error and a response that is not a JSON object both end with the unavailable
        // message.
        val remote = runCatching { client.fetchPreplanMediaList() }.getOrNull()?.obj
        if (remote == null) {
            _lastMediaSummary.value = MEDIA_UNAVAILABLE
            return
        }
        var totalPhotos = 0
        var totalPdfs = 0
        var downloaded = 0
        var failures = 0
        for ((index, entry) in remote.entries.withIndex()) {
            val surveyId = entry.key.toIntOrNull() ?: continue
            // Skips keys that are not integers and surveys that are not cached locally.
            dao.getPreplan(surveyId) ?: continue
            // The count runs over all entries, skipped ones included, so a sync can show "Media
            // 3/10" on its first stored entry.
            _state.value = SyncState.Syncing("Media ${index + 1}/${remote.size}…")
            val photos = entry.value["photos"].array
            val hasPdf = entry.value["has_pdf"].bool
            // The photo list and PDF flag are saved before any download, so metadata updates even
            // when downloads fail.
            dao.updateMedia(surveyId, JsonValue.Arr(photos).encodeToString(), hasPdf,
                System.currentTimeMillis())
            for (photoJson in photos) {
                val photoId = photoJson["id"].int ?: continue
                totalPhotos++
                val file = media.photoFile(surveyId, photoId)
                // Existing files are not fetched again. The totals count every item, while
                // downloaded counts only new files.
                if (!media.exists(file)) {
                    val bytes = client.downloadPreplanPhoto(photoId)
                    if (bytes != null) { media.write(file, bytes); downloaded++ } else failures++
                }
            }
            if (hasPdf) {
                totalPdfs++
                val file = media.pdfFile(surveyId)
                if (!media.exists(file)) {
                    val bytes = client.downloadPreplanPdf(surveyId)
                    if (bytes != null) { media.write(file, bytes); downloaded++ } else failures++
                }
            }
        }
        // For example, 1 photo, 0 PDFs and 0 new files give "1 photo, 0 PDFs on server — 0 new
        // files downloaded".
        _lastMediaSummary.value = buildString {
            append("$totalPhotos photo${plural(totalPhotos)}, ")
            append("$totalPdfs PDF${plural(totalPdfs)} on server — ")
            append("$downloaded new file${plural(downloaded)} downloaded")
            if (failures > 0) append(", $failures failed")
        }
    }

    suspend fun cachePreplan(summary: PreplanSummary, detail: PreplanDetail?) {
        withContext(Dispatchers.IO) { upsert(summary, detail?.rawJson, detail?.canViewSecure) }
    }

    suspend fun cacheHydrants(hydrants: List<Hydrant>, rawResults: List<JsonValue>) {
        // An empty hydrant list writes nothing, even if raw results were given.
        if (hydrants.isEmpty()) return
        withContext(Dispatchers.IO) {
            val byId = HashMap<Int, String>()
            rawResults.forEach { v ->
                val id = v["id"].int ?: return@forEach
                // Only the first raw result for each id is kept.
                if (id !in byId) byId[id] = v.encodeToString()
            }
            val now = System.currentTimeMillis()
            // With no matching raw result, each hydrant keeps its previously stored JSON instead
            // of losing it.
            dao.upsertHydrants(hydrants.map { h ->
                CachedHydrantEntity(
                    rowId = h.id,
                    latitude = h.latitude,
                    longitude = h.longitude,
                    inService = h.inService,
                    json = byId[h.id] ?: dao.getHydrant(h.id)?.json,
                    updatedAt = now,
                )
            })
        }
    }

    suspend fun offlineSearch(
        text: String? = null,
        nearLat: Double? = null,
        nearLng: Double? = null,
        radiusMeters: Double = DEFAULT_RADIUS_METERS,
    ): List<PreplanSummary> = withContext(Dispatchers.IO) {
        // Loads every cached preplan and filters them in memory.
        OfflineQuery.search(dao.getAllPreplans().map { it.toSummary() },
            text, nearLat, nearLng, radiusMeters)
    }

    suspend fun offlineDetail(surveyId: Int): PreplanDetail? = withContext(Dispatchers.IO) {
        val cached = dao.getPreplan(surveyId) ?: return@withContext null
        // Returns null both for an uncached survey and for one cached without detail JSON.
        val raw = cached.detailJson ?: return@withContext null
        PreplanDetail.fromCached(raw, cached.canViewSecure)
    }

    suspend fun offlineHydrants(
        latitude: Double, longitude: Double, radiusMeters: Double,
    ): List<Hydrant> = withContext(Dispatchers.IO) { offlineHydrantsInBounds(latitude, longitude, radiusMeters) }

    suspend fun cachedMedia(surveyId: Int): CachedMedia = withContext(Dispatchers.IO) {
        // An uncached survey reads as no photos and no PDF.
        val entity = dao.getPreplan(surveyId) ?: return@withContext CachedMedia(emptyList(), false)
        CachedMedia(
            photos = (entity.photosJson?.let { JsonValue.parse(it).array } ?: emptyList())
                .mapNotNull { v ->
                    val id = v["id"].int ?: return@mapNotNull null
                    CachedMedia.Photo(id, note = v["note"].string)
                },
            hasPdf = entity.hasPdf,
        )
    }

    /**
     * Resets the database, media files, sync timestamp and both flows. The running flag is left
     * alone.
     */
    suspend fun clearCache() {
        withContext(Dispatchers.IO) {
            dao.clearAll()
            media.clearAll()
            prefs.edit().remove(KEY_LAST_SYNC).apply()
            _lastMediaSummary.value = null
            _state.value = SyncState.Idle
        }
    }

    suspend fun mediaStats(): MediaStats = media.stats()

    private suspend fun upsert(summary: PreplanSummary, detailJson: String?, canViewSecure: Boolean?) {
        // Reads the stored row first because photosJson and hasPdf are always carried over. Only
        // syncMedia's updateMedia changes them.
        val existing = dao.getPreplan(summary.id)
        dao.upsertPreplan(CachedPreplanEntity(
            surveyId = summary.id,
            buildingName = summary.buildingName,
            buildingAddress = summary.buildingAddress,
            latitude = summary.latitude,
            longitude = summary.longitude,
            hasHazards = summary.hasHazards,
            canViewSecure = canViewSecure ?: summary.canViewSecure,
            detailJson = detailJson ?: existing?.detailJson,
            photosJson = existing?.photosJson,
            hasPdf = existing?.hasPdf ?: false,
            updatedAt = System.currentTimeMillis(),
        ))
    }

    /**
     * Returns "" only for exactly 1, so 0 and 2 both take "s".
     */
    private fun plural(count: Int): String = if (count == 1) "" else "s"

    companion object {
        const val PREFS_NAME = "p4.offline"
        private const val KEY_LAST_SYNC = "p4.preplans.lastSync"
        private const val PROBE_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789"
        private const val MAX_PROBES_IN_FLIGHT = 6
        private const val DEFAULT_RADIUS_METERS = 300.0
        private const val MEDIA_UNAVAILABLE =
            "Photos/PDFs unavailable — check that api/preplan-media.php is uploaded to the server."

        @Volatile private var instance: OfflineStore? = null
        /**
         * Double-checked locking on the volatile field creates one store per process. It holds the
         * application context, not the caller's.
         */
        fun get(context: Context): OfflineStore =
            instance ?: synchronized(this) {
                instance ?: OfflineStore(context.applicationContext).also { instance = it }
            }
    }
}
