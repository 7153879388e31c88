package com.example.priority4go.ui.firefighter

/** The five tabs, each with a label and a Material Design Icons name. */
internal enum class P4Tab(val label: String, val icon: String) {
    /**
     * Reordering these entries changes their ordinals and the order of entries.
     */
    CALLS("Calls", "mdi-bell-ring"),
    CREW("Crew", "mdi-account-check"),
    MAP("Map", "mdi-map-marker"),
    PREPLANS("Preplans", "mdi-message-text"),
    CHAT("Chat", "mdi-message-alert"),
}
