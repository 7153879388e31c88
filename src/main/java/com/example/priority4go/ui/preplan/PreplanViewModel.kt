package com.example.priority4go.ui.preplan

/** The default, minimum and maximum search radius and its step, in meters. */
const val DEFAULT_RADIUS_METERS = 300.0
const val MIN_RADIUS_METERS = 50.0
const val MAX_RADIUS_METERS = 800.0
/**
 * (800 − 50) / 25 = 30 steps, and 300 lands on one.
 */
const val RADIUS_STEP_METERS = 25.0
