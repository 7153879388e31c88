package com.example.priority4go.core.map

import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches recent satellite fire detections from NASA FIRMS (Fire Information
 * for Resource Management System), taken from the VIIRS sensors on the
 * NOAA-20/NOAA-21 satellites.
 *
 * A thermal detection is a point/small area, not a perimeter; its ground
 * footprint is described by [FOOTPRINT_RADIUS_METERS].
 *
 * Area API:
 *   GET {base}/api/area/csv/{MAP_KEY}/{SOURCE}/{west,south,east,north}/{day_range}
 *   SOURCE: VIIRS_NOAA20_NRT | VIIRS_NOAA21_NRT
 *   Returns a plain CSV of the detections inside the box.
 */
class FirmsService(
    private val mapKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val client: OkHttpClient = defaultClient,
) {
    /**
     * Every detection inside the [RADIUS_KM] box around the given point,
     * newest first, from whichever of the two NRT feeds answered. Throws
     * [FirmsUnavailableException] when the map key is missing or BOTH
     * sources failed. One source failing while the other answers returns
     * the answering source's detections.
     */
    suspend fun detections(latitude: Double, longitude: Double): List<ThermalDetection> {
        if (mapKey.isBlank()) throw FirmsUnavailableException("No FIRMS map key configured")
        val box = boundingBox(latitude, longitude)
        val results = coroutineScope {
            SOURCES.map { source -> async(Dispatchers.IO) { fetch(source, box) } }.awaitAll()
        }
        // An empty list counts as an answer, so a clear sky from either source never throws.
        if (results.all { it == null }) {
            throw FirmsUnavailableException("Both FIRMS sources failed")
        }
        // Sorting is stable, so equal timestamps keep NOAA-20 ahead of NOAA-21. The same fire seen
        // by both satellites stays as two entries.
        return results.filterNotNull().flatten().sortedWith(NEWEST_FIRST)
    }

    /** null = this source failed or sent an unusable answer; empty list = answered, clear sky. */
    private suspend fun fetch(
        source: Source,
        box: BoundingBox,
    ): List<ThermalDetection>? = withContext(Dispatchers.IO) {
        // Network errors and timeouts become null here. If one fetch threw instead, awaitAll
        // inside coroutineScope would cancel the other source's request.
        runCatching {
            // west,south,east,north. day_range=1 → last day.
            val url = "$baseUrl/api/area/csv/$mapKey/${source.id}/${box.path()}/1"
            val request = Request.Builder().url(url).build()
            // use closes the response on every path. Any non-200 code yields null (failed), never
            // an empty list.
            client.newCall(request).execute().use { response ->
                if (response.code != 200) return@runCatching null
                parseCsv(response.body.string(), source.label)
            }
        }.getOrNull()
    }

    companion object {
        /** The `p4.firmsBaseUrl` system property points runs and tests elsewhere. */
        val DEFAULT_BASE_URL: String = System.getProperty("p4.firmsBaseUrl") ?: "https://firms.modaps.eosdis.nasa.gov"

        const val FOOTPRINT_RADIUS_METERS = 190.0

        const val RADIUS_KM = 10.0

        // Near-real-time VIIRS feeds, queried in parallel.
        val SOURCES = listOf(
            Source("VIIRS_NOAA20_NRT", "NOAA-20"),
            Source("VIIRS_NOAA21_NRT", "NOAA-21"),
        )

        // 15s call timeout per request.
        private val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()

        // Newest first; detections without a timestamp sort last.
        private val NEWEST_FIRST = Comparator<ThermalDetection> { a, b ->
            val left = a.acquiredAt
            val right = b.acquiredAt
            when {
                // Arguments are reversed so that later dates come first.
                left != null && right != null -> right.compareTo(left)
                left != null -> -1
                right != null -> 1
                else -> 0
            }
        }

        /**
         * The lat/lng box covering [RADIUS_KM] around the point: longitude
         * degrees shrink by cos(lat), 111.32km each at the equator. West
         * longitude can dip below -180 near the antimeridian; that is not
         * corrected.
         */
        fun boundingBox(latitude: Double, longitude: Double): BoundingBox {
            // Hard-coded as 10 / 110.574; it does not follow RADIUS_KM, so recompute it whenever
            // that constant changes.
            val latSpan = 0.09043717329571146 // RADIUS_KM in degrees of latitude (110.574 km each)
            val cosLat = max(0.2, cos(Math.toRadians(latitude))) // floor: shrinking lng span to zero would be wrong
            // At latitude 60°, cos is 0.5, so the span is 10 / (0.5 × 111.32) ≈ 0.18°. Past about
            // 78.5° the 0.2 floor holds it at about 0.45°.
            val lngSpan = RADIUS_KM / (cosLat * 111.32)
            return BoundingBox(
                west = longitude - lngSpan,
                south = latitude - latSpan,
                east = longitude + lngSpan,
                north = latitude + latSpan,
            )
        }

        /** Parses FIRMS CSV rows into detections; null when there is no header or no coordinate columns. */
        fun parseCsv(body: String, satellite: String): List<ThermalDetection>? {
            // Blank lines and surrounding spaces are dropped, so the header is the first non-blank
            // line.
            val lines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val header = lines.firstOrNull() ?: return null
            val columns = header.split(',').map { it.trim().lowercase() }
            if ("latitude" !in columns) return null
            fun index(name: String) = columns.indexOf(name).takeIf { it >= 0 }
            val latIndex = index("latitude") ?: return null
            val lngIndex = index("longitude") ?: return null
            val dateIndex = index("acq_date")
            val timeIndex = index("acq_time")
            val confIndex = index("confidence")
            val frpIndex = index("frp")
            val brightIndex = index("bright_ti4")
            val dayNightIndex = index("daynight")

            return lines.drop(1).mapNotNull { line ->
                val cells = line.split(',').map { it.trim() }
                // Every index comes from the header, so this check keeps every cell lookup in
                // bounds. Rows with extra cells are still kept.
                if (cells.size < columns.size) return@mapNotNull null // ragged row
                val latitude = cells[latIndex].toDoubleOrNull() ?: return@mapNotNull null
                val longitude = cells[lngIndex].toDoubleOrNull() ?: return@mapNotNull null
                // A missing date or time column gives an empty string, so acquiredAt is null and
                // the detection sorts last.
                val acqDate = dateIndex?.let { cells[it] }.orEmpty()
                val acqTime = timeIndex?.let { cells[it] }.orEmpty()
                // The id uses the raw cell text rather than the parsed doubles. It is prefixed by
                // satellite so the two feeds never collide.
                ThermalDetection(
                    id = "$satellite|${cells[latIndex]}|${cells[lngIndex]}|$acqDate|$acqTime",
                    satellite = satellite,
                    latitude = latitude,
                    longitude = longitude,
                    acquiredAt = acquiredAt(acqDate, acqTime),
                    confidence = confidenceLabel(confIndex?.let { cells[it] }.orEmpty()),
                    frpMegawatts = frpIndex?.let { cells[it] }?.toDoubleOrNull(),
                    brightnessKelvin = brightIndex?.let { cells[it] }?.toDoubleOrNull(),
                    isDay = dayNightIndex?.let { cells[it] }?.uppercase() == "D",
                )
            }
        }

        /** acq_date "yyyy-MM-dd" + acq_time "HHmm" (UTC) → Date, null on garbage. */
        fun acquiredAt(date: String, time: String): Date? {
            if (date.isEmpty() || time.isEmpty()) return null
            // A new formatter on every call, because SimpleDateFormat is not thread-safe and both
            // sources parse concurrently on IO threads.
            val format = SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            // "45" pads to "0045", which is 00:45 UTC. Non-lenient parsing rejects values like
            // "2560", and the ParseException becomes null.
            return runCatching { format.parse("$date ${time.padStart(4, '0')}") }.getOrNull()
        }

        /**
         * FIRMS confidence codes to display text: the l/n/h letter codes
         * and the low/nominal/high words map to labels, empty becomes "-".
         * Unknown codes pass through raw.
         */
        fun confidenceLabel(raw: String): String = when (raw.lowercase()) {
            "" -> "-"
            "l", "low" -> "Low"
            "n", "nominal" -> "Nominal"
            "h", "high" -> "High"
            else -> raw
        }
    }

    /**
     * Coordinates are sent with four decimals, about 11 m of latitude.
     */
    data class BoundingBox(
        val west: Double,
        val south: Double,
        val east: Double,
        val north: Double,
    ) {
        // Fixed-format, locale-pinned: a decimal comma from the device
        // locale would corrupt the server-side box.
        fun path(): String = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", west, south, east, north)
    }
    data class Source(val id: String, val label: String)
}
