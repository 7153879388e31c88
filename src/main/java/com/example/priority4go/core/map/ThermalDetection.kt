/*
 * Holds one satellite thermal detection as a data record, where acquisition time, frpMegawatts and
 * brightness may be null, and hands distance measurement to haversineMeters.
 */
package com.example.priority4go.core.map

import com.example.priority4go.core.location.haversineMeters
import java.util.Date

// A single satellite thermal detection.
data class ThermalDetection(
    val id: String,
    val satellite: String,
    val latitude: Double,
    val longitude: Double,
    val acquiredAt: Date?,
    val confidence: String,
    val frpMegawatts: Double?,
    val brightnessKelvin: Double?,
    val isDay: Boolean,
) {
    /**
     * Passes the caller's point first and this detection's coordinates second.
     */
    fun distanceFrom(latitude: Double, longitude: Double): Double =
        haversineMeters(latitude, longitude, this.latitude, this.longitude)
}
