package com.example.priority4go.ui.chat

/** State of the "broadcast" sheet. */
data class BroadcastUiState(
    val allowedStations: List<String> = emptyList(),
    val selectedStations: Set<String> = emptySet(),
    val message: String = "",
    val sending: Boolean = false,
    val error: String? = null,
) {
    /** Multi-station senders pick targets; single-station senders don't show the picker. */
    val showsStationPicker: Boolean get() = allowedStations.size > 1

    /**
     * The station choice is required only when the picker shows, so a sender with one or no
     * stations needs no selection. A whitespace-only message never sends.
     */
    val canSend: Boolean
        get() = !sending && message.isNotBlank() && (!showsStationPicker || selectedStations.isNotEmpty())
}
