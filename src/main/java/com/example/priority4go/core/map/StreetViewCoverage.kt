package com.example.priority4go.core.map

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// Queries the Google Street View metadata endpoint to check if imagery is available at a location.
object StreetViewCoverage {
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    private val cache = mutableMapOf<String, Boolean>()

    // Returns true if Street View imagery is available within radiusMeters of the coordinate.
    // Also returns true when no API key is configured or the lookup fails.
    suspend fun hasImagery(
        context: Context,
        latitude: Double,
        longitude: Double,
        radiusMeters: Int = 80,
    ): Boolean {
        // Five decimals is about a metre, so 51.123456 and 51.123461 share the key "51.12346".
        // Radius is not part of the key.
        val key = "%.5f,%.5f".format(latitude, longitude)
        cache[key]?.let { return it }

        // A missing key returns true without caching, so adding a key later takes effect.
        val apiKey = readApiKey(context) ?: return true

        return withContext(Dispatchers.IO) {
            // Any network, body or JSON error yields true, and that result is cached for the key.
            runCatching {
                val url = "https://maps.googleapis.com/maps/api/streetview/metadata" +
                        "?location=$latitude,$longitude&radius=$radiusMeters&key=$apiKey"
                val request = Request.Builder().url(url).build()
                val body = client.newCall(request).execute().use { response ->
                    response.body.string()
                }
                // Only status "OK" counts as imagery; other statuses such as "ZERO_RESULTS" give
                // false.
                JSONObject(body).optString("status") == "OK"
            }.getOrElse { true }
        }.also { cache[key] = it }
    }

    private fun readApiKey(context: Context): String? = runCatching {
        val ai = context.packageManager.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA,
        )
        // Blank metadata values count as no key.
        ai.metaData?.getString("com.google.android.geo.API_KEY").takeUnless { it.isNullOrBlank() }
    }.getOrNull()
}
