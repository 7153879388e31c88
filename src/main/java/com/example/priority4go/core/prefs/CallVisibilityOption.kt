/*
 * Pairs a display label with a count of hours.
 */
package com.example.priority4go.core.prefs

data class CallVisibilityOption(val label: String, val hours: Int)
