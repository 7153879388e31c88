/*
 * Filter choices for the crew availability list, each with a display label.
 */
package com.example.priority4go.ui.crew

enum class AvailabilityFilter(val label: String) {
    ALL("All"),
    AVAILABLE("Available"),
    /**
     * Keeps only crew whose entry is not available.
     */
    UNAVAILABLE("Not available");
}
