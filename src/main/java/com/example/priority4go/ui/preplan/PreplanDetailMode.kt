package com.example.priority4go.ui.preplan

/**
 * How the preplan detail view shows a property: the full view, or a quick view focused on
 * hazards or on securing the property.
 */
enum class PreplanDetailMode {
    /**
     * FULL shows the whole property; HAZARDS and SECURE are narrower quick views.
     */
    FULL, HAZARDS, SECURE
}
